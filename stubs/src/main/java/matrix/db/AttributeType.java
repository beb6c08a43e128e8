// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** An attribute definition, by name. */
public class AttributeType {

    private final String name;

    public AttributeType(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
