/*
 * Passes a String user key to PreferenceUtils, so it reaches the same file as the other helpers.
 */
package melnevex.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public static SharedPreferences getPrefs(Context context, String userKey) {
        return PreferenceUtils.getPreferences(context, userKey);
    }
}
