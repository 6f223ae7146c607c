/*
 * One navigation callback per section, each taking a category string. It also has calls to show a
 * message flagged by login state, open a shelf by URL, open promotions, and share a promoted book
 * by its code and source.
 */
package melnevex.libv3.listener;

/**
 * Store screens ask the main screen to open a section (category: book, magazine, newspaper, audio, or a sub-tab name).
 */
public interface StoreActionListener {
    void onShowMessage(boolean isLogin, String description);

    void onOpenShelf(String url);

    void onOpenLibrary(String category);

    void onOpenPromotion();

    void onOpenTopCharts(String category);

    void onOpenPurchases(String category);

    void onOpenTransactions(String category);

    void onOpenBrowse(String category);

    void onOpenCategories(String category);

    void onOpenBooks(String category);

    void onOpenAudio(String category);

    void onOpenNewspapers(String category);

    void onOpenMagazines(String category);

    void onPromotionShare(String bookCode, String source);
}
