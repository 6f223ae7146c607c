/*
 * A feature-mode tab that reuses the new-release screen by turning the caller's type into the
 * section number that screen takes.
 */
package melnevex.libv3.ui.feature.tab;

import melnevex.libv3.ui.base.tabs.TabHost;
import melnevex.libv3.ui.newrelease.NewReleaseFragment;

/**
 * A section tab in feature mode: type 1 magazine, 2 newspaper, 3 book, 4 comic (shown with the book list).
 */
public class FeatureTabFragment extends NewReleaseFragment {
    /**
     * Indexed by type: 1 maps to 2, and both 3 and 4 map to 1. A type outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException in the constructor.
     */
    private static final int[] SECTION = {0, 2, 3, 1, 1};

    public FeatureTabFragment(int type, TabHost tabHost) {
        super(SECTION[type], tabHost);
    }
}
