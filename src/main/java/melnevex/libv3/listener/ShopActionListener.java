/*
 * Most actions come in pairs, one taking the item code and one the row's BookInfo. The options,
 * preview and buy callbacks also pass the ActionMenu, and buy adds the chosen index.
 */
package melnevex.libv3.listener;

import melnevex.lib.ui.custom.menu.ActionMenu;
import melnevex.libv3.service.shop.BookInfo;

/**
 * Actions picked from a shop row's menu, by item code or by the row's BookInfo.
 */
public interface ShopActionListener {
    void onShowOptions(String code, ActionMenu menu);
    void onRead(String code);
    void onListen(String code);
    void onPreview(String code, ActionMenu menu);
    void onBuy(String code, ActionMenu menu, int index);
    void onDownload(String code);
    void onAddToCart(String code);
    void onAddToCart(BookInfo book);
    void onAddToWishlist(String code);
    void onAddToWishlist(BookInfo book);
    void onGift(String code);
    void onGift(BookInfo book);
    void onBuyNow(String code);
    void onBuyNow(BookInfo book);
    void onRate(String code);
    void onRate(BookInfo book);
}
