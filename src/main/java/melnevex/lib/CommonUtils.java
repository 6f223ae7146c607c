/*
 * Preference lookups and date helpers that take any pattern, DATE_FORMAT included. They always use
 * the US locale, so digits and month names don't vary by device.
 */
package melnevex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    public static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    public static SharedPreferences getAppPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The key goes through PreferenceUtils, so a user reaches the same file here as through
     * PreferenceHelper or PrefsUtils.
     */
    public static SharedPreferences getUserPreferences(Context context, Object userKey) {
        return PreferenceUtils.getPreferences(context, userKey);
    }

    public static String formatDatePlusDays(String format, Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding days past a month's end rolls the month and year forward, and a negative count
        // goes back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(format, Locale.US).format(calendar.getTime());
    }

    /** Null when the text does not match the format. */
    public static Date parseDate(String format, String text) {
        try {
            // Any text that doesn't fit the pattern gives null, so callers must check the result.
            return new SimpleDateFormat(format, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean hasPassed(Date date, Date now) {
        // A missing date counts as passed, so a date that failed to parse reads as already past.
        return date == null || now.after(date);
    }
}
