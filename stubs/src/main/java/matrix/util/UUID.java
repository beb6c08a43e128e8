// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.util;

import java.util.Locale;

/** Unique ids as the host hands them out. */
public class UUID {

    private UUID() {
    }

    /** @return a new unique id as 32 upper-case hexadecimal digits */
    public static String getNewUUIDHEXString() {
        return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}
