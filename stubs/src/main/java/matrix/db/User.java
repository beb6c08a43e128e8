// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** A user of the host (person, role or group), by name. */
public class User {

    private final String name;

    User(String name) {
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
