/*
 * One callback per payment kind; each hands back the dialog's request code.
 */
package melnevex.libv3.listener;

/**
 * The airtime payment kind picked in SMARTAirtimeDialog, with the request code it was opened with.
 */
public interface AirtimeDialogListener {
    void onRegularPayment(int code);
    void onOneTimePayment(int code);
}
