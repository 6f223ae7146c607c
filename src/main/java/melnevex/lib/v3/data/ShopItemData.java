/*
 * One store item as a listing shows it: link, cover, title, price and saving texts, rating, sample
 * and mature flags, highlight, code and type.
 */
package melnevex.lib.v3.data;

/**
 * Read-only accessors only; implementations supply every value.
 */
public interface ShopItemData {
    String getLinkUrl();
    String getImageUrl();
    String getTitle();
    String getPriceText();
    String getSaveText();
    double getRating();
    boolean isGetSample();
    boolean isMatureContent();
    String getHighlightText();
    String getHighlightColor();
    String getItemCode();
    int getItemType();
}
