/*
 * BrowseFragment subclass that adds nothing; it keeps the parent's category-then-items browsing.
 */
package melnevex.libv3.ui.base.tab;

import melnevex.libv3.ui.browse.BrowseFragment;

public class CategoriesFragment extends BrowseFragment {
}
