// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** A vault, by name. */
public class Vault {

    private final String name;

    public Vault(String name) {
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
