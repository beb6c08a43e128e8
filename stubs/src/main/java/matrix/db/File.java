// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

/** A file checked in on an object, by name and format. */
public class File {

    private final String name;
    private final String format;

    File(String name, String format) {
        this.name = name == null ? "" : name;
        this.format = format == null ? "" : format;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + format + ")";
    }
}
