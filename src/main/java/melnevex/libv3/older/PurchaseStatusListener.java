/*
 * Two no-argument callbacks, one for a magazine and one for a book.
 */
package melnevex.libv3.older;

/**
 * Told when an AIS carrier-billed purchase has gone through.
 */
public interface PurchaseStatusListener {
    void onMagazinePurchased();
    void onBookPurchased();
}
