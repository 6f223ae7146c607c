package melnevex.libv3.utilities;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.SpiceManager;

import melnevex.lib.ui.custom.shelf.ShelfWidget;

/**
 * Runs a widget action of a store list (see all, bookmark, tag, rate, recommend, read, buy, an
 * author's profile): each opens the widget with the given key.
 */
public class ActionHelper {

    private final Activity activity;
    private final SpiceManager spiceManager;
    private String productId;

    public ActionHelper(Activity activity, int itemType, int requestType, SpiceManager spiceManager) {
        this.activity = activity;
        this.spiceManager = spiceManager;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setWidget(String key, ShelfWidget widget) {
    }

    public void setBookId(String bookId) {
    }

    public void load(String key) {
        new ItemNavigator((FragmentActivity) activity, spiceManager).openWidget(key, productId);
    }

    public void openProfile(String key) {
        load(key);
    }
}
