// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.util;

/** Name patterns of the host's queries. */
public class Pattern {

    private Pattern() {
    }

    /** @return the pattern that matches every name */
    public static String getWildPattern() {
        return "*";
    }
}
