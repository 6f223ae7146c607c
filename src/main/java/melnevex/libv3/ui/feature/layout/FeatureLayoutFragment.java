/*
 * Lists the featured widget items of the section tab that is current when the fragment is created,
 * by turning that tab's tag into the widget code the base list loads.
 */
package melnevex.libv3.ui.feature.layout;

import android.os.Bundle;

import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.base.tab.WidgetListFragment;

/**
 * A section's featured items (widget <tab>.feature, e.g. book.feature), for the tab it is created in.
 */
public class FeatureLayoutFragment extends WidgetListFragment {
    private String tab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read only once here, so the fragment stays tied to its creation tab even after the user
        // switches tabs.
        tab = DialogManager.getInstance().getTabListener().getCurrentTabTag();
    }

    @Override
    protected String getWidgetCode() {
        // A tag of "book" gives "book.feature".
        return tab + ".feature";
    }
}
