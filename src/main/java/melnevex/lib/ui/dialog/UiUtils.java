/*
 * Two static UI helpers: a guarded dialog dismissal and a one-line Toast.
 */
package melnevex.lib.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

public class UiUtils {

    /** Dismisses the dialog if it is showing and its activity is still alive. */
    public static void dismissDialog(Activity activity, Dialog dialog) {
        // Skipping a finishing activity avoids dismissing a dialog whose window is being removed,
        // which can throw.
        if (dialog != null && dialog.isShowing() && activity != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
