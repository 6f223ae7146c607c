/*
 * Title-less dialog whose only content is a ProgressBar. Back or an outside touch cannot cancel
 * it, so its owner must dismiss it.
 */
package melnevex.libv3.ui.custom;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

/** A modal spinner shown while work runs. */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(activity));
        setCancelable(false);
    }
}
