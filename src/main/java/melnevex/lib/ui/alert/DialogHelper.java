/*
 * Closes a DialogFragment. Pass allowStateLoss when the close may run after the host saved its
 * state, where plain dismiss would throw.
 */
package melnevex.lib.ui.alert;

import android.support.v4.app.DialogFragment;

public class DialogHelper {

    public static void close(DialogFragment dialog, boolean allowStateLoss) {
        if (allowStateLoss) {
            dialog.dismissAllowingStateLoss();
        } else {
            dialog.dismiss();
        }
    }
}
