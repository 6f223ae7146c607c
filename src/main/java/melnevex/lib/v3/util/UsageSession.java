/*
 * Records the current wall-clock time in milliseconds under "start" in the private "usage_session"
 * preferences. end() removes that key, and a second start() overwrites the earlier time.
 */
package melnevex.lib.v3.util;

import android.content.Context;

/**
 * Marks the start of a usage session in the app's preferences; end() clears it.
 */
public class UsageSession {
    private static final String PREFS = "usage_session";

    public static void start(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("start", System.currentTimeMillis()).commit();
    }

    public static void end(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("start").commit();
    }
}
