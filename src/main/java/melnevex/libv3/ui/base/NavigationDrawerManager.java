/*
 * Builds and runs the side drawer list. setup registers every entry once into entries, in display
 * order. refresh copies into shown those entries that are visible and match the sign-in state, and
 * the adapter and click handler read only shown. A click closes the drawer, then sends tabs to the
 * TabNavigationListener and links, addresses and numbered actions to the MenuActionListener. The
 * selected id and the two badge counts are only stored here; they take effect when the list is
 * redrawn or the selection is updated.
 */
package melnevex.libv3.ui.base;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.PaymentMethods;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.base.tab.TabNavigationListener;

/**
 * The side drawer: the store sections (menu ids 99xxx), the actions (901..919) and the links,
 * with the message and notification badges. Entries follow the sign-in state and the feature flags.
 */
public class NavigationDrawerManager {
    /**
     * Sign-in rule of an entry: shown always, only when signed in, or only when signed out.
     */
    private static final int ANY = 0, LOGGED_IN = 1, LOGGED_OUT = 2;

    private final Context context;
    private final DrawerLayout drawerLayout;
    private final ListView listView;
    private final MenuActionListener menuListener;
    private final TabNavigationListener tabListener;
    private final List<Entry> entries = new ArrayList<Entry>();
    /**
     * Filtered list rebuilt by refresh; ListView positions index this list, not entries.
     */
    private final List<Entry> shown = new ArrayList<Entry>();
    private boolean loggedIn;
    private int selectedId;
    /**
     * Badge texts are kept as strings, and "0" hides the badge.
     */
    private String notificationCount = "0";
    private String messageCount = "0";

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the entry's menu id, so adapter ids match the ids that selectMenu and
            // setMenuVisible take.
            return shown.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : View.inflate(parent.getContext(), ResourceIds.LayoutIds.drawer_list_item, null);
            Entry entry = shown.get(position);
            ((TextView) view.findViewById(ResourceIds.ViewIds.drawer_item_title)).setText(entry.title);
            // Only Messages (99021) and Notifications (99036) carry counts; every other row gets
            // "0", which hides its badge. For example, a messageCount of "3" shows 3 on Messages
            // and nothing elsewhere.
            String badge = entry.id == 99021 ? messageCount : entry.id == 99036 ? notificationCount : "0";
            TextView badgeView = (TextView) view.findViewById(ResourceIds.ViewIds.drawer_item_badge);
            badgeView.setText(badge);
            // The null test runs first so equals is never called on null; null, empty and "0" all
            // hide the badge.
            badgeView.setVisibility(badge == null || badge.equals("0") || badge.isEmpty() ? View.GONE : View.VISIBLE);
            return view;
        }
    };

    /**
     * Only the context, drawer, list and the two listeners are kept, and no entries exist until
     * setup runs.
     */
    public NavigationDrawerManager(FragmentTabs activity, Context context, DrawerLayout drawerLayout, ListView listView,
                                   MenuActionListener menuListener, TabNavigationListener tabListener, FragmentTabs host) {
        this.context = context;
        this.drawerLayout = drawerLayout;
        this.listView = listView;
        this.menuListener = menuListener;
        this.tabListener = tabListener;
    }

    /**
     * Adds entries in the order the drawer lists them, then wires the list. Each call appends the
     * full set again.
     */
    public void setup() {
        tab(99044, LOGGED_IN, ResourceIds.StringIds.title_my_library, ResourceIds.StringIds.tab_library, ResourceIds.StringIds.subtab_library);
        tab(99024, ANY, ResourceIds.StringIds.title_books, ResourceIds.StringIds.tab_books, ResourceIds.StringIds.subtab_feature);
        tab(99025, ANY, ResourceIds.StringIds.title_magazines, ResourceIds.StringIds.tab_magazines, ResourceIds.StringIds.subtab_feature);
        tab(99026, ANY, ResourceIds.StringIds.title_newspapers, ResourceIds.StringIds.tab_newspapers, ResourceIds.StringIds.subtab_feature);
        tab(99027, ANY, ResourceIds.StringIds.title_audio, ResourceIds.StringIds.tab_audio, ResourceIds.StringIds.subtab_feature);
        tab(99023, ANY, ResourceIds.StringIds.title_top_charts, ResourceIds.StringIds.tab_top_charts, ResourceIds.StringIds.subtab_book);
        tab(99022, ANY, ResourceIds.StringIds.title_promotion, ResourceIds.StringIds.tab_promotion, ResourceIds.StringIds.subtab_book);
        tab(99039, ANY, ResourceIds.StringIds.title_categories, ResourceIds.StringIds.tab_categories, ResourceIds.StringIds.subtab_book);
        tab(99038, ANY, ResourceIds.StringIds.title_browse, ResourceIds.StringIds.tab_browse, ResourceIds.StringIds.subtab_book);
        tab(99028, ANY, ResourceIds.StringIds.title_payment, ResourceIds.StringIds.tab_payment, ResourceIds.StringIds.subtab_book);
        tab(99029, LOGGED_IN, ResourceIds.StringIds.title_transactions, ResourceIds.StringIds.tab_transactions, ResourceIds.StringIds.subtab_book);
        action(99021, ANY, "Messages", 914);
        action(99036, LOGGED_IN, "Notifications", 915);
        action(901, LOGGED_OUT, "Login", 901);
        action(909, LOGGED_IN, "Edit Profile", 909);
        action(907, LOGGED_IN, "Refresh Library", 907);
        action(99006, ANY, "Promo Code", 904);
        action(912, ANY, "Shopping Cart", 912);
        action(919, ANY, "Download Options", 919);
        action(911, ANY, "Settings", 911);
        action(918, ANY, "How To", 918);
        action(99042, ANY, "Help", 903);
        action(908, ANY, "Feedback", 908);
        // FAQ and Contact Us are registered only if the flag is on when setup runs; changing the
        // flag later adds nothing.
        if (PaymentMethods.helpshiftEnabled) {
            action(916, ANY, "FAQ", 916);
            action(917, ANY, "Contact Us", 917);
        }
        // A plain entry with a url and no tab, link flag or action, so a click opens the store
        // page for this app's own package name.
        Entry share = add(99013, ANY, "Rate this App");
        share.url = "market://details?id=" + context.getPackageName();
        // Link entries use their string resource id as menu id and their resolved text as title,
        // and openLink receives that title.
        link(ResourceIds.StringIds.nav_link_first);
        link(ResourceIds.StringIds.nav_link_second);
        link(ResourceIds.StringIds.nav_link_third);
        action(905, ANY, "Reset Data", 905);
        action(902, LOGGED_IN, "Logout", 902);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes shown, since hidden rows are not in the adapter.
                onEntryClicked(shown.get(position));
            }
        });
        // Builds shown from the current sign-in state, which starts as signed out.
        refresh();
    }

    private Entry add(int id, int state, String title) {
        Entry entry = new Entry();
        entry.id = id;
        entry.state = state;
        entry.title = title;
        entries.add(entry);
        return entry;
    }

    private void tab(int id, int state, int titleId, int tabId, int subTabId) {
        Entry entry = add(id, state, context.getString(titleId));
        entry.tab = context.getString(tabId);
        entry.subTab = context.getString(subTabId);
    }

    private void action(int id, int state, String title, int action) {
        // The action code can differ from the id; for example, Messages has id 99021 but sends
        // 914.
        add(id, state, title).action = action;
    }

    private void link(int titleId) {
        add(titleId, ANY, context.getString(titleId)).link = true;
    }

    private void onEntryClicked(Entry entry) {
        // Closes the drawer before any navigation. Checks run in a fixed order: tab, link, url,
        // then action, so an entry with none of these sends action 0.
        drawerLayout.closeDrawer(listView);
        if (entry.tab != null) {
            // Tab entries also set the screen title and record the selection; the check mark is
            // applied on the next updateSelection or refresh.
            FragmentTabs.setTitleText(entry.title);
            selectMenu(entry.id);
            tabListener.navigateTo(entry.tab, entry.subTab);
        } else if (entry.link) {
            menuListener.openLink(entry.title);
        } else if (entry.url != null) {
            menuListener.openUrl(entry.url);
        } else {
            menuListener.onMenuAction(entry.action);
        }
    }

    /**
     * Only stores the text; the badge changes when the adapter next redraws, for example after
     * refresh.
     */
    public void setNotificationCount(String count) {
        notificationCount = count;
    }

    public String getNotificationCount() {
        return notificationCount;
    }

    public void setMessageCount(String count) {
        messageCount = count;
    }

    public String getMessageCount() {
        return messageCount;
    }

    public void refresh() {
        shown.clear();
        for (Entry entry : entries) {
            // A LOGGED_IN entry shows when loggedIn is true and a LOGGED_OUT entry when it is
            // false. With loggedIn false, LOGGED_OUT gives (false == false) and is kept, while
            // LOGGED_IN gives (true == false) and is dropped.
            if (entry.visible && (entry.state == ANY || (entry.state == LOGGED_IN) == loggedIn)) {
                shown.add(entry);
            }
        }
        adapter.notifyDataSetChanged();
        // Reapplies the check mark because positions shift when entries appear or disappear.
        updateSelection();
    }

    public void selectMenu(int menuId) {
        selectedId = menuId;
    }

    public void updateSelection() {
        // Clears first so an old mark does not remain; if the selected entry is hidden, no row is
        // checked.
        listView.clearChoices();
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).id == selectedId) {
                listView.setItemChecked(i, true);
            }
        }
    }

    public void showLoggedInMenu() {
        loggedIn = true;
        refresh();
    }

    public void showLoggedOutMenu() {
        loggedIn = false;
        refresh();
    }

    /**
     * Changes every entry with that id and rebuilds the list; a hidden entry stays registered and
     * returns once it is made visible again.
     */
    public void setMenuVisible(int menuId, boolean visible) {
        for (Entry entry : entries) {
            if (entry.id == menuId) {
                entry.visible = visible;
            }
        }
        refresh();
    }

    private static class Entry {
        int id;
        int state;
        String title;
        String tab;
        String subTab;
        int action;
        boolean visible = true;
        boolean link;
        String url;
    }
}
