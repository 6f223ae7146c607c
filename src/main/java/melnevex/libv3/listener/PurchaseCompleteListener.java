/*
 * One no-argument callback for the moment the payment is handed over.
 */
package melnevex.libv3.listener;

/**
 * Told when the purchase handler has handed the payment to its page.
 */
public interface PurchaseCompleteListener {
    void onPaymentStarted();
}
