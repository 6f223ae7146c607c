/*
 * The widget code is topChartWidget, then ".", then the sub-tab; an empty sub-tab falls back to
 * "book".
 */
package melnevex.libv3.ui.base.tab;

import com.shop.CartManager;

/**
 * The top charts of the sub-tab's section (book, magazine, newspaper, audio).
 */
public class TopChartsFragment extends WidgetListFragment {
    @Override
    protected String getWidgetCode() {
        return CartManager.topChartWidget + "." + (subTab.isEmpty() ? "book" : subTab);
    }
}
