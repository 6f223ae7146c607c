/*
 * Formats the current instant as text, building a new formatter on every call so no formatter is
 * shared between threads.
 */
package melnevex.lib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The current time as the library's timestamp text (ISO 8601, UTC), e.g. 2010-03-01T00:00:00Z. */
public class Clock {
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The UTC zone keeps the literal Z true; without it the device's zone would be printed.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
