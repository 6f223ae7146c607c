/*
 * Keeps the two mature-content switches in a private SharedPreferences file. The warning defaults
 * to on when it was never set, and the filter has only a setter here.
 */
package melnevex.lib.v3.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The mature-content settings: whether to warn before opening such an item, and whether such items are filtered out. */
public class MatureContent {

    private static final String PREFS = "mature_content";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isWarningEnabled(Context context) {
        return prefs(context).getBoolean("warning", true);
    }

    public static void setWarningEnabled(Context context, boolean enabled) {
        // apply writes in the background: later reads see the new value at once, but it may reach
        // disk later.
        prefs(context).edit().putBoolean("warning", enabled).apply();
    }

    public static void setFilterEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("filter", enabled).apply();
    }
}
