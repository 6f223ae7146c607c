/*
 * Reads the user id from the current session's account and returns it as a string; it needs a
 * signed-in session, because neither step is null-checked.
 */
package melnevex.lib.v3.util;

import android.content.Context;

import melnevex.lib.ookbeeme.service.SessionManager;

/** The signed-in user's id, the key of the user's library rows. */
public class UserUtils {

    public static String getUserId(Context context) {
        return String.valueOf(SessionManager.getInstance().getSession().getAccount().getUserId());
    }
}
