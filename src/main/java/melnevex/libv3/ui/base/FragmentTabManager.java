/*
 * Switches the fragments shown in one container as tabs change, keyed by tab name. addTab records
 * each tab and hides any fragment the fragment manager already holds under that name as its tag;
 * showTab and forceSelectTab both lead into switchTo. switchTo clears the back stack and title
 * stack, then hides the current fragment. It then creates the new tab's fragment on its first
 * visit or shows the cached one, commits at once, and finally passes the argument string to that
 * fragment's onTabSelected. Fragments are hidden, never removed, so each tab keeps its fragment
 * and state across switches.
 */
package melnevex.libv3.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.shop.CartManager;

import java.util.HashMap;

import melnevex.libv3.ui.base.tab.WidgetListFragment;
import melnevex.libv3.ui.base.tabs.BookFragment;
import melnevex.libv3.ui.base.tabs.CartFragment;
import melnevex.libv3.ui.base.tabs.CategoryFragment;
import melnevex.libv3.ui.base.tabs.ComicFragment;
import melnevex.libv3.ui.base.tabs.HistoryFragment;
import melnevex.libv3.ui.base.tabs.MagazineFragment;
import melnevex.libv3.ui.base.tabs.NewsFeedFragment;
import melnevex.libv3.ui.base.tabs.NewspaperFragment;
import melnevex.libv3.ui.base.tabs.SettingsFragment;
import melnevex.libv3.ui.base.tabs.TabHost;
import melnevex.libv3.ui.base.tabs.WishlistFragment;
import melnevex.libv3.ui.base.shelf.LibraryShelfFragment;
import melnevex.libv3.ui.base.shelf.MyShelfTab;
import melnevex.libv3.ui.feature.tab.FeatureTabFragment;
import melnevex.libv3.ui.payment.PaymentFragment;
import melnevex.libv3.ui.base.pricedialog.SearchFragment;

public class FragmentTabManager {
    /**
     * Tab entries keyed by name. A second addTab with the same name replaces the entry, and with
     * it the cached fragment reference.
     */
    private final HashMap<String, TabEntry> tabs = new HashMap<String, TabEntry>();
    private final FragmentActivity activity;
    private final int containerId;
    /**
     * Null until the first switch. showTab compares entries against it by identity to skip
     * reselecting the visible tab.
     */
    private TabEntry currentTab;
    private TabHost tabHost;

    /**
     * containerId is the view every tab fragment is added to. tabHost is passed into most tab
     * fragment constructors.
     */
    public FragmentTabManager(FragmentActivity activity, int containerId, TabHost tabHost) {
        this.activity = activity;
        this.containerId = containerId;
        this.tabHost = tabHost;
    }

    public void addTab(String tabName, Class<?> clazz, Bundle args) {
        TabEntry info = new TabEntry(tabName, clazz, args);
        // After the activity is recreated, the fragment manager may already hold a fragment tagged
        // with this name. Reusing it means the first switch shows that fragment instead of adding
        // a second copy.
        info.fragment = activity.getSupportFragmentManager().findFragmentByTag(tabName);

        // The fragment is hidden so that only the one switchTo later shows is visible. A detached
        // fragment is left as it is.
        if (info.fragment != null && !info.fragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.hide(info.fragment);
            ft.commit();
        }

        tabs.put(tabName, info);
    }

    public String getCurrentTabName() {
        // Returns null before any tab has been shown.
        if (currentTab != null && currentTab.getName() != null) {
            return currentTab.getName();
        }

        return null;
    }

    /**
     * Tab names are compared with resource strings, so the names given to addTab must be exactly
     * those strings. A name that matches none gets a fragment of the class given to addTab.
     */
    private void switchTo(TabEntry newTab, String arg) {
        final String newTabName = newTab.getName();
        // Drops Universal Image Loader's in-memory bitmap cache on every switch, so images in the
        // shown tab are loaded again rather than taken from memory.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack entry.
        // Screens pushed inside the old tab are discarded, so back does not return into them after
        // the switch.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The title stack is cleared after the pop so that it matches the now-empty back stack
        // before the title is refreshed.
        FragmentTabs.clearTitleStack();
        FragmentTabs.refreshTitle();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        // The old fragment is only hidden, so it keeps its views and state until its tab is shown
        // again.
        if (currentTab != null && currentTab.fragment != null) {
            ft.hide(currentTab.fragment);
        }

        // Each branch follows one pattern: on the first visit it creates the tab's fragment and
        // adds it to the container, tagged with the tab name, and afterwards it shows the cached
        // one. The lookups after the commit find the fragment by that tag.
        if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabMyShelf))) {
            if (newTab.fragment == null) {
                // MyShelfTab starts in READING mode and, like LibraryShelfFragment, also receives
                // the activity.
                newTab.fragment = new MyShelfTab(tabHost, MyShelfTab.ShelfMode.READING, activity);
                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabNewsFeed))) {
            if (newTab.fragment == null) {
                newTab.fragment = new NewsFeedFragment(tabHost);
                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabMagazine))) {
            if (newTab.fragment == null) {
                // A mode resource of 0 selects the dedicated fragment. Any other value selects
                // FeatureTabFragment with index 1 here, 2 for newspaper, 3 for book and 4 for
                // comic. For example, magazineTabMode 1 builds FeatureTabFragment(1, tabHost),
                // which the notification step below then skips.
                if (activity.getResources().getInteger(melnevex.libv3.ResourceIds.IntegerIds.magazineTabMode) == 0) {
                    newTab.fragment = new MagazineFragment(tabHost);
                } else {
                    newTab.fragment = new FeatureTabFragment(1, tabHost);
                }

                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabNewspaper))) {
            if (newTab.fragment == null) {
                if (activity.getResources().getInteger(melnevex.libv3.ResourceIds.IntegerIds.newspaperTabMode) == 0) {
                    newTab.fragment = new NewspaperFragment(tabHost);
                } else {
                    newTab.fragment = new FeatureTabFragment(2, tabHost);
                }

                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabBook))) {
            if (newTab.fragment == null) {
                if (activity.getResources().getInteger(melnevex.libv3.ResourceIds.IntegerIds.bookTabMode) == 0) {
                    newTab.fragment = new BookFragment(tabHost);
                } else {
                    newTab.fragment = new FeatureTabFragment(3, tabHost);
                }

                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }

        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabSearch))) {
            if (newTab.fragment == null) {
                newTab.fragment = new SearchFragment(tabHost);
                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }

        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabCategory))) {
            if (newTab.fragment == null) {
                newTab.fragment = new CategoryFragment(tabHost);
                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabWishlist))) {
            if (newTab.fragment == null) {
                newTab.fragment = new WishlistFragment(tabHost);
                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabHistory))) {
            if (newTab.fragment == null) {
                newTab.fragment = new HistoryFragment(tabHost);
                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        }  else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabCart))) {
            if (newTab.fragment == null) {
                // The cart tab's fragment type is fixed by CartManager.isTablet at
                // creation time: PaymentFragment when it is false, CartFragment when it is true.
                // Later changes to the flag do not replace the cached fragment.
                if (!CartManager.isTablet) {
                    newTab.fragment = new PaymentFragment();
                } else {
                    newTab.fragment = new CartFragment(tabHost);
                }

                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabComic))) {
            if (newTab.fragment == null) {
                if (activity.getResources().getInteger(melnevex.libv3.ResourceIds.IntegerIds.comicTabMode) == 0) {
                    newTab.fragment = new ComicFragment(tabHost);
                } else {
                    newTab.fragment = new FeatureTabFragment(4, tabHost);
                }

                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabSettings))) {
            if (newTab.fragment == null) {
                newTab.fragment = new SettingsFragment(tabHost);
                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabLibrary))) {
            if (newTab.fragment == null) {
                newTab.fragment = new LibraryShelfFragment(tabHost, activity);
                ft.add(containerId, newTab.fragment, newTab.getName());
            } else {
                ft.show(newTab.fragment);
            }
        } else if (newTab.fragment == null) {
            newTab.fragment = Fragment.instantiate(activity, newTab.clazz.getName(), newTab.args);
            ft.add(containerId, newTab.fragment, newTab.getName());
        } else {
            ft.show(newTab.fragment);
        }

        // From here on, showTab with this name does nothing until another tab has been shown.
        currentTab = newTab;

        ft.commit();
        // Runs the transaction now so that the fragment added above is already in the fragment
        // manager. Otherwise findFragmentByTag below would miss a newly added fragment, and its
        // onTabSelected would be skipped on the first visit.
        activity.getSupportFragmentManager().executePendingTransactions();

        // Second pass: look up the shown fragment by its tag and hand it arg. The library and my
        // shelf tabs also resync or reload with true on every selection. Names with no branch in
        // this pass, such as search, settings or reflected classes, are notified only if their
        // fragment is a WidgetListFragment.
        if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabLibrary))) {
            if (fragmentManager.findFragmentByTag(newTabName) != null) {
                LibraryShelfFragment fragment = (LibraryShelfFragment)fragmentManager.findFragmentByTag(newTabName);
                if (fragment!=null) {
                    fragment.onTabSelected(arg);
                    fragment.syncLibrary(true);
                }
            }
        }else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabMyShelf))) {
            if (fragmentManager.findFragmentByTag(newTabName) != null) {
                MyShelfTab fragment = (MyShelfTab)fragmentManager.findFragmentByTag(newTabName);
                if (fragment!=null) {
                    fragment.onTabSelected(arg);
                    fragment.reloadData(true);
                }
            }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabNewsFeed))) {
            if (fragmentManager.findFragmentByTag(newTabName) != null) {
                NewsFeedFragment fragment = (NewsFeedFragment)fragmentManager.findFragmentByTag(newTabName);
                if (fragment!=null) {
                    fragment.onTabSelected(arg);
                }
            }

        } else  if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabCategory))) {
            if (fragmentManager.findFragmentByTag(newTabName) != null) {
                CategoryFragment fragment = (CategoryFragment) fragmentManager.findFragmentByTag(newTabName);
                if (fragment != null) {
                    fragment.onTabSelected(arg);
                }
            }
        } else  if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabWishlist))) {
            if (fragmentManager.findFragmentByTag(newTabName) != null) {
                WishlistFragment fragment = (WishlistFragment) fragmentManager.findFragmentByTag(newTabName);
                if (fragment != null) {
                    fragment.onTabSelected(arg);
                }
            }
        } else  if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabHistory))) {
            if (fragmentManager.findFragmentByTag(newTabName) != null) {
                HistoryFragment fragment = (HistoryFragment) fragmentManager.findFragmentByTag(newTabName);
                if (fragment != null) {
                    fragment.onTabSelected(arg);
                }
            }
        } else  if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabCart))) {
            if (fragmentManager.findFragmentByTag(newTabName) != null) {
                // The cast follows the fragment's own type, which the flag fixed when it was created.
                if (!(fragmentManager.findFragmentByTag(newTabName) instanceof CartFragment)) {
                    PaymentFragment paymentFragment = (PaymentFragment) fragmentManager.findFragmentByTag(newTabName);
                    if (paymentFragment != null) {
                        paymentFragment.onTabSelected(arg);
                    }
                } else {
                    CartFragment fragment = (CartFragment) fragmentManager.findFragmentByTag(newTabName);
                    if (fragment != null) {
                        fragment.onTabSelected(arg);
                    }
                }

            }
        } else  if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabMagazine))) {
                // In feature mode the fragment is a FeatureTabFragment, so only mode 0 gets
                // onTabSelected here. The same rule holds for the newspaper, book and comic
                // branches.
                if (activity.getResources().getInteger(melnevex.libv3.ResourceIds.IntegerIds.magazineTabMode) == 0) {
                    if (fragmentManager.findFragmentByTag(newTabName) != null) {
                        MagazineFragment fragment = (MagazineFragment) fragmentManager.findFragmentByTag(newTabName);
                        if (fragment != null) {
                            fragment.onTabSelected(arg);
                        }
                    }
                }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabNewspaper))) {
                if (activity.getResources().getInteger(melnevex.libv3.ResourceIds.IntegerIds.newspaperTabMode) == 0) {
                    if (fragmentManager.findFragmentByTag(newTabName) != null) {
                        NewspaperFragment fragment = (NewspaperFragment) fragmentManager.findFragmentByTag(newTabName);
                        if (fragment != null) {
                            fragment.onTabSelected(arg);
                        }
                    }
                }
        } else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabBook))) {
                if (activity.getResources().getInteger(melnevex.libv3.ResourceIds.IntegerIds.bookTabMode) == 0) {
                    if (fragmentManager.findFragmentByTag(newTabName) != null) {
                        BookFragment fragment = (BookFragment) fragmentManager.findFragmentByTag(newTabName);
                        if (fragment != null) {
                            fragment.onTabSelected(arg);
                        }
                    }
                }

        }  else if (newTabName.equals(activity.getResources().getString(melnevex.libv3.ResourceIds.StringIds.tabComic))) {
            if (activity.getResources().getInteger(melnevex.libv3.ResourceIds.IntegerIds.comicTabMode) == 0) {
                if (fragmentManager.findFragmentByTag(newTabName) != null) {
                    ComicFragment fragment = (ComicFragment) fragmentManager.findFragmentByTag(newTabName);
                    if (fragment != null) {
                        fragment.onTabSelected(arg);
                    }
                }
            }
        } else if (newTab.fragment instanceof WidgetListFragment) {
            ((WidgetListFragment) newTab.fragment).onTabSelected(arg);
        }
    }

    /**
     * Does nothing for an unknown name or for the tab that is already current, so the back stack
     * pop and onTabSelected run only on a real change.
     */
    public void showTab(String tabName, String args) {
        TabEntry newTab = tabs.get(tabName);

        if (newTab != null && currentTab != newTab) {
            this.switchTo(newTab, args);
        }
    }

    /**
     * Switches even when destTab is already current, repeating the back stack pop and
     * onTabSelected with the new arg. destTab must have been added first, because a missing entry
     * is null and switchTo reads its name straight away.
     */
    public void forceSelectTab(String destTab, String arg) {
        final TabEntry destTabInfo = tabs.get(destTab);
        switchTo(destTabInfo, arg);
    }

    /**
     * One tab's registration plus its lazily created fragment. The fragment comes from the tag
     * lookup in addTab or from the first switch, and is then kept for reuse.
     */
    static final class TabEntry {
        private final String name;
        private final Class<?> clazz;
        private final Bundle args;
        private Fragment fragment;

        TabEntry(String name, Class<?> clazz, Bundle args) {
            this.name = name;
            this.clazz = clazz;
            this.args = args;
        }

        public String getName() {
            return name;
        }
    }
}
