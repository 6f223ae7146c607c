/*
 * Every show-style method ends in showLoading, which sets cancelability and message and then calls
 * show. Every hide-style method ends in hideLoading. The other names are aliases for these same
 * two paths.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Spinner dialog with a message, shown and hidden by the screens while a request runs.
 */
public class ProgressDialog2 extends ProgressDialog {

    public ProgressDialog2(Context context) {
        super(context);
    }

    public void showLoading(boolean cancelable, String message) {
        setCancelable(cancelable);
        setMessage(message);
        show();
    }

    /**
     * The cancel listener stays set for later shows, because the two-argument overload never
     * clears it.
     */
    public void showLoading(boolean cancelable, String message, DialogInterface.OnCancelListener cancelListener) {
        setOnCancelListener(cancelListener);
        showLoading(cancelable, message);
    }

    public void hideLoading() {
        // Dismissing only when showing means repeated hide calls do nothing extra.
        if (isShowing()) {
            dismiss();
        }
    }

    public void showProgress(boolean cancelable, String message) {
        showLoading(cancelable, message);
    }

    public void show(boolean cancelable, String message) {
        showLoading(cancelable, message);
    }

    public void dismissProgress() {
        hideLoading();
    }

    public void dismissLoading() {
        hideLoading();
    }

    public boolean isProgressShowing() {
        return isShowing();
    }
}
