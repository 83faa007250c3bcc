/*
 * Formats dates as UTC ISO 8601 strings with milliseconds; Date(0) gives 1970-01-01T00:00:00.000Z.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Formatting {
    private Formatting() {}

    /** The date as an ISO 8601 UTC timestamp with milliseconds, or null for no date. */
    public static String format(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.ROOT
        // keeps the output free of the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
