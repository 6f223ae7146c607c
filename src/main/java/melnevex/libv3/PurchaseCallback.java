/*
 * Three no-argument callbacks; PurchaseListener gives each one a default body.
 */
package melnevex.libv3;

/**
 * What the price list reports back to the screen that opened it.
 */
public interface PurchaseCallback {
    void onPurchaseCompleted();
    void onAlertConfirmed();
    void onShowPurchaseOptions();
}
