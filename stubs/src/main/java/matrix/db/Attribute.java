// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** An attribute value of an object or connection, as read from the store (changing it changes this copy only). */
public class Attribute {

    private final AttributeType type;
    private String value;

    public Attribute(AttributeType type, String value) {
        this.type = type;
        this.value = value == null ? "" : value;
    }

    public String getName() {
        return type.getName();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    @Override
    public String toString() {
        return getName() + "=" + value;
    }
}
