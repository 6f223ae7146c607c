/*
 * Maps each shop row menu action onto navigation or a server call. Most actions open the item link
 * through ItemNavigator with no list context. The wishlist action takes the item code out of the
 * link and hands it to ItemActionHelper, and rating loads the link through ActionHelper. The
 * BookInfo overloads pass the book's code on to the String versions.
 */
package melnevex.libv3.ui.feature.shopitem;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.SpiceManager;

import melnevex.lib.ui.custom.menu.ActionMenu;
import melnevex.libv3.listener.ShopActionListener;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.utilities.ActionHelper;
import melnevex.libv3.utilities.ItemActionHelper;
import melnevex.libv3.utilities.ItemNavigator;

/**
 * What a shop row's menu does: reading, listening, downloading, buying and giving open the item (its
 * price list or detail) by its link; rating opens it as the search's rate action does; the wishlist
 * adds it to the user's list on the server.
 */
public class ShopItemActions implements ShopActionListener {

    private final FragmentActivity activity;
    private final SpiceManager spiceManager;
    /**
     * Item type passed unchanged to every navigator and helper call.
     */
    private final int type;

    public ShopItemActions(FragmentActivity activity, SpiceManager spiceManager, int type) {
        this.activity = activity;
        this.spiceManager = spiceManager;
        this.type = type;
    }

    /**
     * Passes no surrounding list, index 0 and a false mature flag, so the item opens on its own.
     */
    private void open(String link) {
        ItemNavigator.open(link, null, 0, activity, spiceManager, type, false);
    }

    /**
     * Does nothing, so the menu stays as it was given.
     */
    public void onShowOptions(String code, ActionMenu menu) {}
    public void onRead(String code) { open(code); }
    public void onListen(String code) { open(code); }
    public void onPreview(String code, ActionMenu menu) { open(code); }
    public void onBuy(String code, ActionMenu menu, int index) { open(code); }
    public void onDownload(String code) { open(code); }
    public void onAddToCart(String code) { open(code); }
    public void onAddToCart(BookInfo book) { onAddToCart(book.getCode()); }
    public void onAddToWishlist(String code) {
        // The code here is a link: it is parsed as a Uri and reduced to the item code before it is
        // added. By contrast, open takes the link whole.
        new ItemActionHelper(activity, type, 3, spiceManager).addItem(ItemNavigator.codeOf(Uri.parse(code)));
    }
    public void onAddToWishlist(BookInfo book) { onAddToWishlist(book.getCode()); }
    public void onGift(String code) { open(code); }
    public void onGift(BookInfo book) { onGift(book.getCode()); }
    public void onBuyNow(String code) { open(code); }
    public void onBuyNow(BookInfo book) { onBuyNow(book.getCode()); }
    /**
     * Builds a new helper on each tap and passes the raw link to load unchanged.
     */
    public void onRate(String code) { new ActionHelper(activity, type, 10, spiceManager).load(code); }
    public void onRate(BookInfo book) { onRate(book.getCode()); }
}
