/*
 * Maps a user key to its own private preferences file.
 */
package melnevex.lib;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in user's own preferences, one file per user key (String.valueOf(userId)). */
public class PreferenceUtils {
    /** A numeric user id and its text form give the same file. */
    public static SharedPreferences getPreferences(Context context, Object userKey) {
        // A null key gives the file user_null, which every null caller shares.
        return context.getSharedPreferences("user_" + userKey, Context.MODE_PRIVATE);
    }
}
