/*
 * WidgetListFragment that lists the widget named by CartManager.wishlistWidget for every sub-tab;
 * the TabHost argument is not stored.
 */
package melnevex.libv3.ui.base.tabs;

import com.shop.CartManager;

import melnevex.libv3.ui.base.tab.WidgetListFragment;

/**
 * The wish list.
 */
public class WishlistFragment extends WidgetListFragment {
    public WishlistFragment(TabHost tabHost) {
    }

    @Override
    protected String getWidgetCode() {
        return CartManager.wishlistWidget;
    }
}
