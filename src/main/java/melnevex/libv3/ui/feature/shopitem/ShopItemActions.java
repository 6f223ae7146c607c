package melnevex.libv3.ui.feature.shopitem;

import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.SpiceManager;

import melnevex.lib.ui.custom.menu.ActionMenu;
import melnevex.libv3.listener.ShopActionListener;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.utilities.ItemNavigator;

/**
 * What a shop row's menu does: reading, listening, downloading and buying open the item (its
 * price list or detail) by its link.
 */
public class ShopItemActions implements ShopActionListener {

    private final FragmentActivity activity;
    private final SpiceManager spiceManager;
    private final int type;

    public ShopItemActions(FragmentActivity activity, SpiceManager spiceManager, int type) {
        this.activity = activity;
        this.spiceManager = spiceManager;
        this.type = type;
    }

    private void open(String link) {
        ItemNavigator.open(link, null, 0, activity, spiceManager, type, false);
    }

    public void onShowOptions(String code, ActionMenu menu) {}
    public void onRead(String code) { open(code); }
    public void onListen(String code) { open(code); }
    public void onPreview(String code, ActionMenu menu) { open(code); }
    public void onBuy(String code, ActionMenu menu, int index) { open(code); }
    public void onDownload(String code) { open(code); }
    public void onAddToCart(String code) { open(code); }
    public void onAddToCart(BookInfo book) {}
    public void onAddToWishlist(String code) {}
    public void onAddToWishlist(BookInfo book) {}
    public void onGift(String code) {}
    public void onGift(BookInfo book) {}
    public void onBuyNow(String code) { open(code); }
    public void onBuyNow(BookInfo book) {}
    public void onRate(String code) {}
    public void onRate(BookInfo book) {}
}
