/*
 * WidgetListFragment that lists the widget coded "transactions" for every sub-tab; the TabHost
 * argument is not stored.
 */
package melnevex.libv3.ui.base.tabs;

import melnevex.libv3.ui.base.tab.WidgetListFragment;

/**
 * The signed-in user's purchases.
 */
public class HistoryFragment extends WidgetListFragment {
    public HistoryFragment(TabHost tabHost) {
    }

    @Override
    protected String getWidgetCode() {
        return "transactions";
    }
}
