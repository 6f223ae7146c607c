/*
 * MoreFragment subclass whose constructor accepts a TabHost and stores nothing.
 */
package melnevex.libv3.ui.base.tabs;

import melnevex.libv3.ui.base.tab.MoreFragment;

public class SettingsFragment extends MoreFragment {
    public SettingsFragment(TabHost tabHost) {
    }
}
