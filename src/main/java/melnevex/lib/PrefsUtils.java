/*
 * The same two lookups as PreferenceHelper: the per-user file through PreferenceUtils and the
 * app's default preferences file.
 */
package melnevex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsUtils {
    public static SharedPreferences getPrefs(Context context, String userKey) {
        return PreferenceUtils.getPreferences(context, userKey);
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
