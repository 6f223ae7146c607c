/*
 * Dialog that offers two carrier payment types. The positive button reports a regular payment to
 * the listener and the negative button reports a one-time payment. Each passes back the request
 * code given at construction, so the caller can match the choice to the purchase that opened the
 * dialog.
 */
package melnevex.libv3.service.shop.payment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import melnevex.libv3.listener.AirtimeDialogListener;

/**
 * Lets the user pick a regular or a one-time airtime payment for the cart; the choice goes back
 * with the request code the dialog was opened with.
 */
public class SMARTAirtimeDialog extends AlertDialog {

    public SMARTAirtimeDialog(Activity activity, final AirtimeDialogListener listener, final int requestCode) {
        super(activity);
        setTitle("Prepaid Load or Postpaid Bill");
        setButton(BUTTON_POSITIVE, "Regular", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An AlertDialog closes itself after a button press, so the listener does not need
                // to dismiss it.
                listener.onRegularPayment(requestCode);
            }
        });
        setButton(BUTTON_NEGATIVE, "One-time", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOneTimePayment(requestCode);
            }
        });
    }
}
