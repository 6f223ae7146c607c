/*
 * Two-level list on WidgetListFragment; category is null at the top, where rows come from
 * CartManager.categoryWidget. Tapping a row there stores its code and loads that widget; taps
 * inside open items through the parent. Back at the top returns false, so the caller handles it.
 */
package melnevex.libv3.ui.browse;

import com.shop.CartManager;

import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.tab.WidgetListFragment;

/**
 * Browse by category: the categories, then a category's items; back returns to the categories.
 */
public class BrowseFragment extends WidgetListFragment {
    private String category;

    @Override
    protected String getWidgetCode() {
        return category == null ? CartManager.categoryWidget : category;
    }

    @Override
    protected void onItemSelected(WidgetInfo widget, int position) {
        if (category == null) {
            category = widget.getCode();
            load(category);
        } else {
            super.onItemSelected(widget, position);
        }
    }

    public boolean handleBackPressed() {
        if (category == null) {
            return false;
        }
        category = null;
        load(getWidgetCode());
        return true;
    }
}
