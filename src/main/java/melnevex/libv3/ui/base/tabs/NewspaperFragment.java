/*
 * Passes 3 and the host to NewReleaseFragment; its onTabSelected receives a sub-tab and does
 * nothing with it.
 */
package melnevex.libv3.ui.base.tabs;

import melnevex.libv3.ui.newrelease.NewReleaseFragment;

/**
 * The newspapers tab: the section's new releases by category.
 */
public class NewspaperFragment extends NewReleaseFragment {
    public NewspaperFragment(TabHost tabHost) {
        super(3, tabHost);
    }

    public void onTabSelected(String subTab) {
    }
}
