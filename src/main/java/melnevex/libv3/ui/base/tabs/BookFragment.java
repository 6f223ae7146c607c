/*
 * Passes 1 and the host to NewReleaseFragment; its onTabSelected receives a sub-tab and does
 * nothing with it.
 */
package melnevex.libv3.ui.base.tabs;

import melnevex.libv3.ui.newrelease.NewReleaseFragment;

/**
 * The books tab: the section's new releases by category.
 */
public class BookFragment extends NewReleaseFragment {
    public BookFragment(TabHost tabHost) {
        super(1, tabHost);
    }

    public void onTabSelected(String subTab) {
    }
}
