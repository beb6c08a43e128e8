// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

import matrix.db.Context;

/** The host's date format, in which it prints and reads dates. */
public class DateFormatUtil {

    /** The pattern of the host's dates, e.g. 3/14/2024 10:05:00 AM. */
    private static final String HOST_DATE_PATTERN = "M/d/yyyy h:mm:ss a";

    private DateFormatUtil() {
    }

    /** @return a new format of the host's dates for the session */
    public static SimpleDateFormat initDateFormat(Context context) throws MatrixException {
        SimpleDateFormat format = new SimpleDateFormat(HOST_DATE_PATTERN, Locale.US);
        format.setLenient(false);
        return format;
    }
}
