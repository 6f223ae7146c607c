/*
 * One no-argument callback per outcome: magazine bought, book bought, claim succeeded, added to
 * cart, or already owned.
 */
package melnevex.libv3.listener;

/**
 * Results of the purchases that the purchase handler runs.
 */
public interface PurchaseResultListener {
    void onMagazinePurchased();
    void onBookPurchased();
    void onClaimSuccess();
    void onAddedToCart();
    void onAlreadyPurchased();
}
