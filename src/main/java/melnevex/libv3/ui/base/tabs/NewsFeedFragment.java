/*
 * WidgetListFragment that lists the widget coded "newsfeed" for every sub-tab; the TabHost
 * argument is not stored.
 */
package melnevex.libv3.ui.base.tabs;

import melnevex.libv3.ui.base.tab.WidgetListFragment;

/**
 * The store's news.
 */
public class NewsFeedFragment extends WidgetListFragment {
    public NewsFeedFragment(TabHost tabHost) {
    }

    @Override
    protected String getWidgetCode() {
        return "newsfeed";
    }
}
