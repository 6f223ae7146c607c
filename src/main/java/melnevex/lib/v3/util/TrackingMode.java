/*
 * Stores the on/off flag in the private "tracking_mode" preferences under "enabled", and it stays
 * off until first set. Setting it writes the value and then posts TRACKING_MODE_CHANGED with the
 * new value on the shared EventBus.
 */
package melnevex.lib.v3.util;

import android.content.Context;

import melnevex.lib.core.AppEvent;
import melnevex.lib.core.EventBus;

/**
 * Whether tracking mode (reporting what the user reads) is on; a setting of the app.
 */
public class TrackingMode {
    private static final String PREFS = "tracking_mode";

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // commit() finishes the write before the post, so a listener that calls isEnabled()
        // straight away sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).commit();
        EventBus.getInstance().post(new AppEvent(AppEvent.TRACKING_MODE_CHANGED, enabled));
    }
}
