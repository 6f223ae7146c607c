/*
 * Two preference lookups. One is the per-user file through PreferenceUtils; the other is the app's
 * default file, which these read markers share with CommonUtils.getAppPreferences and
 * PrefsUtils.getDefaultPrefs.
 */
package melnevex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {
    public static SharedPreferences getPreferences(Context context, String userKey) {
        return PreferenceUtils.getPreferences(context, userKey);
    }

    /** The local read markers: issue code -> read. */
    public static SharedPreferences getReadPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
