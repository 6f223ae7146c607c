/*
 * Turns ISO 8601 text into a Date using Jackson's ISO8601DateFormat, with a new instance on every
 * call.
 */
package melnevex.lib;

import org.codehaus.jackson.map.util.ISO8601DateFormat;

import java.util.Date;

public class DateUtils {
    /** Parses an ISO 8601 date such as the library service sends; null or unreadable text gives null. */
    public static Date parseDate(String text) {
        // Any exception, not only a parse error, yields null.
        try {
            return text == null ? null : new ISO8601DateFormat().parse(text);
        } catch (Exception e) {
            return null;
        }
    }
}
