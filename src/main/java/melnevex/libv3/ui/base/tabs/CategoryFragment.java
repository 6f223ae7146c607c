/*
 * BrowseFragment subclass whose constructor accepts a TabHost and stores nothing.
 */
package melnevex.libv3.ui.base.tabs;

import melnevex.libv3.ui.browse.BrowseFragment;

public class CategoryFragment extends BrowseFragment {
    public CategoryFragment(TabHost tabHost) {
    }
}
