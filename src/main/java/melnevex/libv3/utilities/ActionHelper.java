/*
 * Turns a store list's widget actions into navigation through ItemNavigator. The request type
 * fixed at construction decides, in load, whether the key is opened as an item link or as a widget
 * dialog carrying the product id set before.
 */
package melnevex.libv3.utilities;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.SpiceManager;

import melnevex.lib.ui.custom.shelf.ShelfWidget;

/**
 * Runs a widget action of a store list (see all, bookmark, tag, rate, recommend, read, buy, an
 * author's profile): each opens the widget with the given key; rate (request type 10) opens the item the key links to.
 */
public class ActionHelper {

    private final Activity activity;
    private final SpiceManager spiceManager;
    private final int itemType;
    private final int requestType;
    /**
     * Null until setProductId runs; load passes it on as it stands.
     */
    private String productId;

    public ActionHelper(Activity activity, int itemType, int requestType, SpiceManager spiceManager) {
        this.activity = activity;
        this.spiceManager = spiceManager;
        this.itemType = itemType;
        this.requestType = requestType;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setWidget(String key, ShelfWidget widget) {
    }

    public void setBookId(String bookId) {
    }

    public void load(String key) {
        // Both branches cast the activity, so it must be a FragmentActivity.
        if (requestType == 10) {
            ItemNavigator.open(key, null, 0, (FragmentActivity) activity, spiceManager, itemType, false);
            return;
        }
        new ItemNavigator((FragmentActivity) activity, spiceManager).openWidget(key, productId);
    }

    /**
     * Takes the same branch as load, chosen by the request type.
     */
    public void openProfile(String key) {
        load(key);
    }
}
