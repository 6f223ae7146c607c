/*
 * Passes 2 and the host to NewReleaseFragment; its onTabSelected receives a sub-tab and does
 * nothing with it.
 */
package melnevex.libv3.ui.base.tabs;

import melnevex.libv3.ui.newrelease.NewReleaseFragment;

/**
 * The magazines tab: the section's new releases by category.
 */
public class MagazineFragment extends NewReleaseFragment {
    public MagazineFragment(TabHost tabHost) {
        super(2, tabHost);
    }

    public void onTabSelected(String subTab) {
    }
}
