/*
 * Built on FeatureTabFragment with 4 and the host; onTabSelected does nothing with the sub-tab.
 */
package melnevex.libv3.ui.base.tabs;

import melnevex.libv3.ui.feature.tab.FeatureTabFragment;

public class ComicFragment extends FeatureTabFragment {
    public ComicFragment(TabHost tabHost) {
        super(4, tabHost);
    }

    public void onTabSelected(String subTab) {
    }
}
