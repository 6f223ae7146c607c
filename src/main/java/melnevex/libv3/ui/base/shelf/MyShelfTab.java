/*
 * Shows the signed-in user's library entries from the local database in one of two modes: READING
 * lists read items and offers Remove, while RESTORE lists entries flagged as removed and offers
 * Restore. loadData, reloadData and the refresh callbacks all rebuild the list through
 * refreshList, which queries the database, collapses series groups for the title sort in READING,
 * spreads items into inherited per-type lists and hands the list that fits the mode to the
 * setItems override. Restore saves the chosen entries as needing upload and then calls
 * syncUnsyncedItems, which posts every unsynced entry to the library API and rebuilds the list
 * whether the request succeeds or fails. Remove resets the chosen entries locally, passes them to
 * UsageStorageManager.deleteTargets and rebuilds the list without calling syncUnsyncedItems.
 * Shared list state such as pendingItems, downloadedItems, groupInfoMap and the per-type lists is
 * inherited and is rewritten by each rebuild.
 */
package melnevex.libv3.ui.base.shelf;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import melnevex.lib.Dimens;
import melnevex.lib.LibraryUtils;
import melnevex.lib.PrefsHelper;
import melnevex.lib.TaskQueue;
import melnevex.lib.app.AppContext;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.SyncLibraryRequestIncludeAudioInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.ValueBooleanCore;
import melnevex.lib.ookbeeme.service.request.OpenRequest;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.ui.alert.ToastUtils;
import melnevex.lib.ui.list.BaseListFragment;
import melnevex.lib.ui.list.FilterOption;
import melnevex.lib.ui.list.item.LibraryItem;
import melnevex.lib.ui.list.item.LibraryItem.ItemType;
import melnevex.lib.ui.list.item.ListItem;
import melnevex.lib.v3.audio.AudioLauncher;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryGroupItemInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserMatchingLibraryInfo;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemAudioBookInfoAdapter;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemUserLibraryInfo;
import melnevex.lib.v3.util.UserUtils;
import melnevex.libv3.ResourceIds.DrawableIds;
import melnevex.libv3.ResourceIds.LayoutIds;
import melnevex.libv3.ResourceIds.StringIds;
import melnevex.libv3.launcher.ShareLauncher;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.view.ActionBarView;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.base.pricedialog.ProgressDialog2;
import melnevex.libv3.ui.base.tabs.TabHost;
import melnevex.libv3.utilities.ItemNavigator;
import melnevex.libv3.utilities.StringUtils;
import melnevex.libv3.utilities.UsageStorageManager;

/**
 * The mode is fixed by the constructor and decides almost every override below, so the same class
 * serves as both the reading shelf and the restore shelf.
 */
public class MyShelfTab extends ShelfListFragment {
    /**
     * RESTORE keeps only entries whose remove flag is set (see matchesFilter); READING shows the
     * read items that the database query returns.
     */
    public enum ShelfMode {
        RESTORE,
        READING
    }

    /**
     * Every callback branches on this field, and the constructor dereferences it, so it must not
     * be null when the tab is created.
     */
    public ShelfMode mode;

    /**
     * Defaults to READING with no tab host or activity.
     */
    public MyShelfTab() {
        this(null, ShelfMode.READING, null);
    }

    public MyShelfTab(TabHost tabHost, ShelfMode mode, Activity activity) {
        super(tabHost, activity);
        this.mode = mode;
        // RESTORE hides the mode switch, turns the grid off and uses the dual layout; READING only
        // turns the dropdown off, and its other settings stay as the superclass left them.
        if (mode.equals(ShelfMode.RESTORE)) {
            setModeVisible(false);
            setGridEnabled(false);
            setDualLayout(true);
        } else if (mode.equals(ShelfMode.READING)) {
            setDropdownEnabled(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start puts a RESTORE tab back into restore selection, which in turn makes
        // isDownloadable return false for every item.
        if (mode == ShelfMode.RESTORE) {
            setSelectionMode(BaseListFragment.SelectionMode.RESTORE);
        }
        // Shown here and hidden in onStop for READING only; the two calls must stay paired or the
        // toolbar stays visible on other tabs. Only READING counts as the reading screen's view.
        if (mode == ShelfMode.READING) {
            FragmentTabs.setFooterVisible(true);
            getTracker().trackScreen("Screen - My Shelf Reading");
        }
    }

    @Override
    public void onStop() {
        if (mode == ShelfMode.READING) {
            FragmentTabs.setFooterVisible(false);
        }
        super.onStop();
    }

    @Override
    protected String getPageKey() {
        return "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void loadData() {
        // With no session, the loading indicator is hidden and no database query runs, so whatever
        // list was shown before stays in place.
        if (!ServiceManager.getInstance().getSession().isLoggedIn()) {
            setLoadingVisible(false);
            return;
        }
        refreshList(true);
    }

    /**
     * Hides the empty view before the rebuild; refreshList turns it back on once the new items are
     * in place.
     */
    private void refreshEmptyState() {
        setEmptyVisible(false);
        refreshList(true);
    }

    /**
     * The order matters: resetAll clears the earlier state first, and pendingItems keeps the full
     * query result so that onSortOptionSelected can regroup later without another query.
     */
    private void refreshList(boolean isTabUpdate) {
        resetAll();
        pendingItems = new ArrayList<>(queryLibraryItems());
        // Only the READING title sort collapses grouped items; the other sorts and RESTORE mode
        // show one row per entry.
        if (mode == ShelfMode.READING) {
            String label = getSortOptions().get(getSortIndex()).getLabel();
            if (label.equalsIgnoreCase(titleLabel)) {
                downloadedItems = LibraryUtils.collapseGroupedItems(new ArrayList<>(pendingItems));
            } else {
                downloadedItems = new ArrayList<>(pendingItems);
            }
        } else if (mode == ShelfMode.RESTORE) {
            downloadedItems = new ArrayList<>(pendingItems);
        }
        setEmptyVisible(true);
        // Group tabs and the completion restores use the uncollapsed pendingItems, so entries
        // hidden inside a collapsed group are still counted.
        updateGroupTabs(pendingItems);
        distributeItems(downloadedItems);
        restoreMagazineCompletes(pendingItems);
        restoreBookCompletes(pendingItems);
        // Hiding the loader and enabling clicks here is what ends the locked state that Restore
        // and Remove set before a rebuild.
        setLoadingVisible(false);
        setClickEnabled(true);
        // The setItems override ignores its argument and picks the list by mode and sort, so
        // passing allItems only starts that choice.
        setItems(allItems); // force reset dataset
    }

    @Override
    public View createMenuView(String filter) {
        View v = null;
        // RESTORE gets an inflated header that fills its parent; READING gets an action bar whose
        // refresh rebuilds from the database and whose info button opens an info dialog.
        if (mode.equals(ShelfMode.RESTORE)) {
            LayoutInflater li = LayoutInflater.from(getActivity());
            v = li.inflate(LayoutIds.restore_header, null);
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else if (mode == ShelfMode.READING) {
            ActionBarView actionBar = new ActionBarView(getActivity(), 1, new ActionBarView.ActionListener() {
                @Override
                public void onDismiss() {
                }

                @Override
                public void onRefresh() {
                    // Re-reads the database through refreshEmptyState, so the empty view is hidden
                    // while the list is rebuilt.
                    refreshEmptyState();
                }

                @Override
                public void onInfo() {
                    DialogManager.getInstance().getDialogs().showInfo(
                            getActivity().getResources().getString(StringIds.reading_info_title),
                            getActivity().getResources().getString(StringIds.reading_info_message)
                    );

                }
            });
            actionBar.setTitle(getResources().getString(StringIds.my_reading_title));
            actionBar.setLeftVisibility(View.GONE);
            actionBar.setRightText(getResources().getString(StringIds.my_reading_action));
            v = actionBar;
        }
        return v;
    }

    @Override
    public boolean isDownloadable(LibraryItem item) {
        // True only in SINGLE selection mode and only for the five listed types, so in the restore
        // selection set by onStart no item is downloadable, whatever its type.
        return ((item.getType() == LibraryItem.ItemType.AUDIO && getSelectionMode() == BaseListFragment.SelectionMode.SINGLE)
                || (item.getType() == LibraryItem.ItemType.BOOK && getSelectionMode() == BaseListFragment.SelectionMode.SINGLE)
                || (item.getType() == LibraryItem.ItemType.MAGAZINE && getSelectionMode() == BaseListFragment.SelectionMode.SINGLE)
                || (item.getType() == LibraryItem.ItemType.NEWSPAPER && getSelectionMode() == BaseListFragment.SelectionMode.SINGLE)
                || (item.getType() == LibraryItem.ItemType.WRITER && getSelectionMode() == BaseListFragment.SelectionMode.SINGLE));
    }

    public boolean canSelectItem(LibraryItem item) {
        return false;
    }

    @Override
    public String getItemTitle(LibraryItem item) {
        // Builds the secondary text of a row and assumes the data of every item is a
        // UserLibraryInfo. In READING with the title sort, a groupable item at the top level shows
        // an issue count for its group, and inside an opened group (data stack deeper than one) it
        // shows its own name. In every other case books, audio and writers show the author, and
        // magazines and newspapers show the name.
        String s = "";
        if (mode == ShelfMode.READING) {
            String label = getSortOptions().get(getSortIndex()).getLabel();
            if (item.getType() == LibraryItem.ItemType.BOOK
                    || item.getType() == LibraryItem.ItemType.AUDIO
                    || item.getType() == LibraryItem.ItemType.WRITER) {
                // Book, audio and writer groups are looked up by book series name; the magazine
                // branch below uses the magazine code as the key instead.
                if (label.equalsIgnoreCase(titleLabel) && ((UserLibraryInfo) item.getData()).canHaveGroup()) {
                    if (getDataStackSize() > 1) {
                        return ((UserLibraryInfo) item.getData()).getName();
                    } else if (groupInfoMap != null) {
                        if (groupInfoMap.values() != null) {
                            if (groupInfoMap.get(((UserLibraryInfo) item.getData()).getBookSeriesName()) != null) {
                                int count = 0;
                                // When the current sort is a tab name, the group's own issue count
                                // is used. Otherwise each matching info is compared with every
                                // issue in the group: with three issues in the group and two
                                // matching infos whose codes equal two of them, count is 2.
                                if (isTabName(getCurrentSort())) {
                                    count = groupInfoMap.get(((UserLibraryInfo) item.getData()).getBookSeriesName()).getIssuesCount();
                                } else {
                                    for (UserMatchingLibraryInfo matchItem : getMatchingInfos()) {
                                        UserLibraryGroupItemInfo group = groupInfoMap.get(((UserLibraryInfo) item.getData()).getBookSeriesName());
                                        for (UserLibraryInfo libItem : group.getUserLibraryInfos()) {
                                            if (libItem.getIssueCode().equals(matchItem.getIssueCode())) {
                                                count++;
                                            }
                                        }
                                    }
                                }
                                // Picks the singular string only for exactly 1, so 0 and 2 both
                                // get the plural.
                                return count + " " + ((count == 1)
                                        ? FragmentTabs.instance.getResources().getString(StringIds.issue)
                                        : FragmentTabs.instance.getResources().getString(StringIds.issues));
                            }
                        }
                    }
                }
                // Reached when the sort is not the title sort, the item cannot group, or no group
                // entry exists for its key.
                s = ((UserLibraryInfo) item.getData()).getAuthor();
            } else if (item.getType() == LibraryItem.ItemType.MAGAZINE
                    || item.getType() == LibraryItem.ItemType.NEWSPAPER) {
                if (label.equalsIgnoreCase(titleLabel) && ((UserLibraryInfo) item.getData()).canHaveGroup()) {
                    if (getDataStackSize() > 1) {
                        return ((UserLibraryInfo) item.getData()).getName();
                    } else if (groupInfoMap != null) {
                        if (groupInfoMap.values() != null) {
                            if (groupInfoMap.get(((UserLibraryInfo) item.getData()).getMagazineCode()) != null) {
                                int count = 0;
                                if (isTabName(getCurrentSort())) {
                                    count = groupInfoMap.get(((UserLibraryInfo) item.getData()).getMagazineCode()).getIssuesCount();
                                } else {
                                    for (UserMatchingLibraryInfo matchItem : getMatchingInfos()) {
                                        UserLibraryGroupItemInfo group = groupInfoMap.get(((UserLibraryInfo) item.getData()).getMagazineCode());
                                        for (UserLibraryInfo libItem : group.getUserLibraryInfos()) {
                                            if (libItem.getIssueCode().equals(matchItem.getIssueCode())) {
                                                count++;
                                            }
                                        }
                                    }
                                }
                                return count + " " + ((count == 1)
                                        ? FragmentTabs.instance.getResources().getString(StringIds.issue)
                                        : FragmentTabs.instance.getResources().getString(StringIds.issues));
                            }
                        }
                    }
                }
                s = ((UserLibraryInfo) item.getData()).getName();
            }
        } else if (mode == ShelfMode.RESTORE) {
            if (item.getType() == LibraryItem.ItemType.BOOK
                    || item.getType() == LibraryItem.ItemType.AUDIO) {
                s = ((UserLibraryInfo) item.getData()).getAuthor();
            } else if (item.getType() == LibraryItem.ItemType.MAGAZINE) {
                s = ((UserLibraryInfo) item.getData()).getName();
            } else if (item.getType() == LibraryItem.ItemType.NEWSPAPER) {
                s = ((UserLibraryInfo) item.getData()).getName();
            }
        }
        return s;
    }

    @Override
    public boolean matchesFilter(LibraryItem item, String nameFilter) {
        // The name filter is not consulted here: RESTORE passes only UserLibraryInfo entries whose
        // remove flag is set, and READING passes everything.
        boolean match = false;
        if (mode.equals(ShelfMode.RESTORE)) {
            if (item.getData() instanceof UserLibraryInfo) {
                match = ((UserLibraryInfo) item.getData()).isRemove();
            }
        } else if (mode.equals(ShelfMode.READING)) {
            match = true;
        }
        return match;
    }

    @Override
    public boolean isGroupingEnabled() {
        return true;
    }

    @Override
    public List<String> getShelfNames() {
        // RESTORE copies tabTitles with duplicates dropped and first-seen order kept; READING
        // always gets the single "other" label.
        List<String> shelfNames = new ArrayList<>();
        if (mode.equals(ShelfMode.RESTORE)) {
            for (String tabtitle : tabTitles) {
                if (!shelfNames.contains(tabtitle)) {
                    shelfNames.add(tabtitle);
                }
            }
        } else if (mode.equals(ShelfMode.READING)) {
            String lbl = otherLabel;
            if (!shelfNames.contains(lbl)) {
                shelfNames.add(lbl);
            }
        }
        return shelfNames;
    }

    @Override
    public List<String> getCustomShelfNames() {
        return new ArrayList<>();
    }

    @Override
    public void onItemClicked(View view, int position, ListItem<LibraryItem> item) {
        // Only READING reacts to taps. Audio goes through checkAndLoad, the other four types go
        // through handleItemClick with the shared download listener, and RESTORE taps do nothing
        // here.
        ItemType type = item.getItem().getType();
        if (mode.equals(ShelfMode.READING)) {
            if (type == ItemType.BOOK
                    || type == ItemType.MAGAZINE
                    || type == ItemType.NEWSPAPER
                    || type == ItemType.WRITER) {
                handleItemClick(view, item, position, downloadListener);
            } else if (type == ItemType.AUDIO) {
                checkAndLoad(item, position);
            }
        }
    }


    @Override
    public boolean onActionSelected(String action, final List<ListItem<LibraryItem>> items) {
        // An empty selection returns false, the same as an unknown action.
        if (items.size() == 0) {
            return false;
        }

        if (action.equals("Restore")) {
            // One timestamp is shared by every entry restored in this batch, so all of them reach
            // the server with the same time.
            String timestamp = Dimens.getTimestamp();
            List<UserLibraryInfo> updatedItems = new ArrayList<>();
            for (ListItem<LibraryItem> li : items) {
                if (li.getItem().getData() instanceof UserLibraryInfo) {
                    // Only the tracking event uses the type string and issue name. Audio is sent
                    // with an empty issue name, and writer or other types are sent with empty type
                    // and name.
                    String type = "";
                    UserLibraryInfo data = (UserLibraryInfo) li.getItem().getData();
                    String magazineName = data.getMagazineName();
                    String mCode = data.getMagazineCode();
                    String issueCode = data.getIssueCode();
                    String issueName = "";
                    if (li.getItem().getType() == ItemType.BOOK) {
                        issueName = data.getMagazineName();
                        type = "Book";
                    } else if (li.getItem().getType() == ItemType.MAGAZINE) {
                        issueName = data.getName();
                        type = "Magazine";
                    } else if (li.getItem().getType() == ItemType.NEWSPAPER) {
                        issueName = data.getName();
                        type = "Newspaper";
                    } else if (li.getItem().getType() == ItemType.AUDIO) {
                        type = "Audio";
                    }
                    getTracker().trackIssueAction(magazineName, issueName, mCode, type, issueCode);
                    updatedItems.add(data);

                    // The save must come before syncUnsyncedItems, because that method reads the
                    // unsynced entries back from the database. Setting mustUpdateToServer is what
                    // puts the entry into that query, and clearing remove takes it out of the
                    // RESTORE list.
                    data.setTimestamp(timestamp);
                    data.setMustUpdateToServer(true);
                    data.setRemove(false);
                    data.setRecentReadDate("2010-03-01T00:00:00Z");
                    data.setDownloadQueueProgress(0);
                    data.saveToDatabase(getActivity(), AppContext.getAppData().getDatabase().getConfig());
                }
            }
            // If no selected item carried a UserLibraryInfo, nothing is synced and the loading
            // state is left untouched.
            if (updatedItems.size() > 0) {
                // Clicks stay disabled until the list is rebuilt (refreshList) after the sync.
                setLoadingVisible(true);
                setClickEnabled(false);
                // Sync to server then refresh its display
                TaskQueue.getInstance().notifyUpdates();
                syncUnsyncedItems();
            }
        } else if (action.equals("Remove")) {
            // Nothing changes until the user confirms; cancel is a no-op.
            AlertDialogs.showConfirm(getActivity(), true,
                    getString(StringIds.remove_title),
                    getString(StringIds.remove_message),
                    getString(StringIds.remove_confirm),
                    getString(StringIds.remove_cancel),
                    true, true,
                    new AlertDialogs.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            List<UserLibraryInfo> removedItems = new ArrayList<>();
                            for (ListItem<LibraryItem> li : items) {
                                if (li.getItem().getData() instanceof UserLibraryInfo) {
                                    UserLibraryInfo data = (UserLibraryInfo) li.getItem().getData();
                                    removedItems.add(data);
                                    // The entry is reset locally and is not queued for upload: not
                                    // complete, not removed, download progress zero, a fixed
                                    // recent-read timestamp. updateCompleteState then receives the
                                    // same complete=false state.
                                    data.setMustUpdateToServer(false);
                                    data.setRecentReadDate("2010-03-01T00:00:00Z");
                                    data.setDownloadQueueProgress(0);
                                    data.setComplete(false);
                                    data.setRemove(false);
                                    data.saveToDatabase(getActivity(), AppContext.getAppData().getDatabase().getConfig());

                                    updateCompleteState(data, false);

                                    // Audio entries also keep a separate audio user record; it is
                                    // found or created for the current user and given the same
                                    // fixed recent-read timestamp, and a null result is skipped.
                                    String type = data.getItemType();
                                    if(type.equals("Audio")) {
                                        String userId = ServiceManager.getInstance().getSession().getUserData().getProfile().getUserId();
                                        ObAudioUserData audioUserData = ObAudioUserData.findOrCreate(userId, data.getAudioRetrieveLibraryInfo(), getActivity());
                                        if(audioUserData != null) {
                                            audioUserData.setRecentReadDate("2010-03-01T00:00:00Z");
                                            audioUserData.save(getActivity());
                                        }
                                    }
                                }
                            }
                            if (removedItems.size() > 0) {
                                List<UsageItemTarget> targetList = new ArrayList<>();
                                // A second pass turns the removed entries into usage targets: an
                                // audio entry is wrapped through its audio user record, looked up
                                // by audio book id, and any other entry is wrapped directly.
                                for(UserLibraryInfo _audioUserData : removedItems) {
                                    if(_audioUserData.isAudioType()) {
                                        String userId = ServiceManager.getInstance().getSession().getUserData().getProfile().getUserId();
                                        ObAudioUserData audioUserData = ObAudioUserData.find(userId, _audioUserData.getAudioBookID(), getActivity());
                                        targetList.add(new UsageItemAudioBookInfoAdapter(audioUserData));
                                    } else {
                                        targetList.add(new UsageItemUserLibraryInfo(_audioUserData));
                                    }
                                }
                                UsageStorageManager.getInstance().deleteTargets(targetList, false);
                                setLoadingVisible(true);
                                setClickEnabled(false);
                                TaskQueue.getInstance().notifyUpdates();
                                // The rebuild runs at once from the database; refreshList hides
                                // the loader and enables clicks again that were disabled just
                                // above.
                                refreshList(true);
                            }
                        }
                    }, new AlertDialogs.CancelListener() {
                        @Override
                        public void onCancel() {
                        }
                    });

        } else {
            // Any action other than the two from getMenuActions is reported as not handled.
            return false;
        }
        return true;
    }

    @Override
    public List<String> getMenuActions() {
        // Each mode offers exactly one action, and these strings must match the ones
        // onActionSelected compares against.
        List<String> finalizedList = new ArrayList<>();
        if (mode.equals(ShelfMode.RESTORE)) {
            finalizedList.add("Restore");
        } else if (mode.equals(ShelfMode.READING)) {
            finalizedList.add("Remove");
        }
        return finalizedList;
    }

    @Override
    public int getBadgeIcon(LibraryItem item) {
        // -1 means no icon. In READING a null item
        // gets the default icon, and non-audio items get -1.
        int icon = -1;
        if (mode.equals(ShelfMode.READING)) {
            if (item != null) {
                if (item.getData() instanceof UserLibraryInfo) {
                    UserLibraryInfo data = (UserLibraryInfo) item.getData();
                    if (item.getType() == ItemType.AUDIO) {
                        // Integer.valueOf requires the issue code to be numeric. The
                        // not-downloaded icon appears only when the item is unread and has no
                        // downloaded chapters: an unread item with two downloaded chapters, or a
                        // read item with none, gets the downloaded icon.
                        boolean unreadWithoutDownloads = !data.isReaded() && AudioLauncher.sortChapters(ObAudioChapterData.findDownloadedAll(Integer.valueOf(data.getIssueCode()), getActivity())).size() <= 0;
                        return unreadWithoutDownloads ? DrawableIds.ic_audio_not_downloaded : DrawableIds.ic_audio_downloaded;
                    }
                }
            } else {
                return DrawableIds.ic_default_item;
            }
        }
        return icon;
    }

    @Override
    public int getRequestCode() {
        return 0;
    }


    @Override
    public void onSortOptionSelected(FilterOption<ListItem<LibraryItem>> filterId) {
        // Sort changes regroup the cached pendingItems without a new database query. RESTORE stays
        // flat; READING collapses groups only for the title sort, as refreshList does.
        if (mode == ShelfMode.RESTORE) {
            clearVisibleItems();
            downloadedItems = new ArrayList<>(pendingItems);
            distributeItems(downloadedItems);
            setItems(allItems); // force reset dataset
        } else if (mode == ShelfMode.READING) {
            if (filterId.getLabel().equalsIgnoreCase(titleLabel)) {
                clearVisibleItems();
                downloadedItems = LibraryUtils.collapseGroupedItems(new ArrayList<>(pendingItems));
                distributeItems(downloadedItems);
                setItems(allItems); // force reset dataset
            } else {
                clearVisibleItems();
                downloadedItems = new ArrayList<>(pendingItems);
                distributeItems(downloadedItems);
                setItems(allItems); // force reset dataset
            }
        }
    }

    @Override
    public void onShelfEdited(BaseListFragment.EditAction action, String storeId, String issueCode) {
    }

    @Override
    public boolean isShelfTabEnabled() {
        return false;
    }

    @Override
    public void onItemAction(int which, ListItem<LibraryItem> li) {
        ItemType type = li.getItem().getType();
        // The cast assumes UserLibraryInfo data. Book, magazine and newspaper get a retrieve type
        // and a shop path, with newspapers sharing the magazine path; writers get a type but no
        // path, so the check below returns early for them.
        UserLibraryInfo libData = (UserLibraryInfo) li.getItem().getData();
        String categoryTarget = "";
        int retrieveItemType = 0;
        if (type == ItemType.BOOK) {
            retrieveItemType = 1;
            categoryTarget = getString(StringIds.shop_book_path);
        } else if (type == ItemType.MAGAZINE) {
            retrieveItemType = 2;
            categoryTarget = getString(StringIds.shop_magazine_path);
        } else if (type == ItemType.NEWSPAPER) {
            retrieveItemType = 3;
            categoryTarget = getString(StringIds.shop_magazine_path);
        } else if (type == ItemType.WRITER) {
            retrieveItemType = 5;
        } else if (type == ItemType.AUDIO) {
            // Audio items skip the share launcher and open through ItemNavigator on a path built
            // from the app id and the audio book id, titled with the item's display title.
            OpenRequest openRequest = new OpenRequest();
            openRequest.setPath("/app/" + PaymentMethods.appId + "/audio/" + libData.getAudioBookID());
            new ItemNavigator(getActivity(), getSpiceManager())
                    .open(openRequest, FragmentTabs.instance.getResources().getString(StringIds.open_item_title) + "/" + libData.getDisplayTitleReader());
            return;
        }
        if (retrieveItemType == 0 || categoryTarget.isEmpty()) {
            return;
        }
        WidgetInfo data = new WidgetInfo();
        data.setLinkUrl(PaymentMethods.urlScheme + "://shop/" + categoryTarget + "/issue?id=" + libData.getIssueCode());
        data.setIsMatureContent(libData.isMatureContent());
        new ShareLauncher(this, getSpiceManager(), retrieveItemType).launch(data, FragmentTabs.instance.getResources().getString(StringIds.open_item_title));
    }

    @Override
    protected void loadGroups(List<String> filters) {
        // putAll replaces entries whose keys already exist and keeps the others; each group's
        // infos are then wrapped and stored under the group name in seriesItemsMap.
        OrmUserLibraryDatabaseManager dm = OrmUserLibraryDatabaseManager.getInstance(FragmentTabs.instance, AppContext.getAppData().getDatabase().getConfig());
        groupInfoMap.putAll(dm.getGroupUserLibraryInfos(filters, UserUtils.getUserId(getActivity()), true));
        // rebuild items per group
        Iterator iter = groupInfoMap.values().iterator();
        while (iter.hasNext()) {
            UserLibraryGroupItemInfo group = (UserLibraryGroupItemInfo) iter.next();
            List<LibraryItem> groupItems = new ArrayList<>();
            for (UserLibraryInfo item : group.getUserLibraryInfos()) {
                groupItems.add(wrapItem(item));
            }
            seriesItemsMap.put(group.getGroupName(), groupItems);
        }
    }

    @Override
    protected void onSelectionChanged(boolean selected) {
        super.onSelectionChanged(selected);
        reloadData(selected);
    }

    // Reloading data
    public void reloadData(boolean keepLoaded) {
        // When keepLoaded is false, dataLoaded is cleared and the empty view hidden before the
        // rebuild; refreshList shows the empty view again afterwards.
        if (!keepLoaded) {
            dataLoaded = false;
            setEmptyVisible(false);
        }
        refreshList(keepLoaded);
    }

    /**
     * RESTORE asks the database for all entries with the flag set to true, READING asks for read
     * entries only, and both are scoped to the current user id.
     */
    private List<UserLibraryInfo> queryLibraryItems() {
        List<UserLibraryInfo> libInfos = new ArrayList<>();
        OrmUserLibraryDatabaseManager dm = OrmUserLibraryDatabaseManager.getInstance(getActivity(), AppContext.getAppData().getDatabase().getConfig());
        if (mode.equals(ShelfMode.RESTORE)) {
            libInfos.addAll(dm.getAllUserLibraryInfoItems(true, melnevex.lib.v3.util.UserUtils.getUserId(getActivity())));
        } else if (mode.equals(ShelfMode.READING)) {
            libInfos.addAll(dm.getReadedUserLibraryInfoItems(melnevex.lib.v3.util.UserUtils.getUserId(getActivity())));
        } else {
            libInfos.addAll(dm.getAllUserLibraryInfoItems(false, melnevex.lib.v3.util.UserUtils.getUserId(getActivity())));
        }
        return libInfos;
    }

    private boolean syncUnsyncedItems() {
        // A new progress dialog is made on each call and stored in the inherited field, which the
        // callbacks below dismiss.
        progressDialog = new ProgressDialog2(getActivity());
        List<SyncLibraryRequestIncludeAudioInfo> requestItems = new ArrayList<>();
        PrefsHelper.getPrefs(getActivity(), ServiceManager.getInstance().getSession().getUserData().getPrefName())
                .getString("key_userlibrary_was_initsync", "error_getting_userlibrary");
        OrmUserLibraryDatabaseManager dm = OrmUserLibraryDatabaseManager.getInstance(getActivity(), AppContext.getAppData().getDatabase().getConfig());
        // unsynced is final so that both callbacks can update the same entries once the request
        // returns.
        final List<UserLibraryInfo> unsynced = dm.getAllUnsyncUserLibraryInfos();
        List<UserLibraryInfo> tmpList = new ArrayList<>();
        tmpList.addAll(unsynced);

        // With nothing to sync, no request is sent and no dialog is shown; only clicks are enabled
        // again, and false is returned.
        if (tmpList.size() == 0) { // If not items needed to sync
            setClickEnabled(true);
            return false;
        }
        String issueCodes = "";
        // One request entry per unsynced item carries its issue code, remove flag, timestamp and
        // item type. issueCodes only collects issue codes for the debug log.
        for (UserLibraryInfo item : tmpList) {
            issueCodes += item.getIssueCode() + "\n\t";
            requestItems.add(new SyncLibraryRequestIncludeAudioInfo(item.getIssueCode(), item.isRemove(), item.getTimeStamp(), item.getItemType()));
        }
        Log.d("MyShelfTab.Sync", issueCodes);

        // The request carries the app key, the user id and one entry per unsynced item.
        SpiceRequest request = ServiceManager
                .getInstance()
                .getServices()
                .getLibraryApi()
                .requestSyncLibrary(AppContext.getAppData().getAppKey(), ServiceManager.getInstance().getSession().getUserData().getProfile().getUserId(), requestItems);

        progressDialog.showProgress(false, StringUtils.getString(getActivity(), StringIds.syncing));
        // Both callbacks dismiss the dialog, rebuild the list and, in RESTORE, tell the dialog
        // manager that the sync has finished.
        getSpiceManager().execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object response) {
                onSyncSuccess((ValueBooleanCore) response);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Failure sets mustUpdateToServer on every entry again, so the next sync resends
                // them.
                for (UserLibraryInfo issueItem : unsynced) { // rollback mustsync
                    issueItem.setMustUpdateToServer(true);
                    issueItem.saveToDatabase(getActivity(), AppContext.getAppData().getDatabase().getConfig());
                }
                progressDialog.dismiss();
                // A toast is shown only when the exception has a cause; the list is rebuilt either
                // way.
                if ((spiceException != null && spiceException.getCause() != null) && spiceException.getCause().toString() != null) {
                    ToastUtils.showToast(getActivity(), spiceException.getCause().toString(), Toast.LENGTH_LONG);
                }
                refreshList(true);
                if (mode == ShelfMode.RESTORE) {
                    DialogManager.getInstance().getDialogs().notifyFinished(true, false); // finished sync so notify completed for restore mode
                }
            }

            public void onSyncSuccess(ValueBooleanCore response) {
                progressDialog.dismiss();
                // A false value from the server leaves the flags set, so the entries stay unsynced
                // and go out again on the next sync. Only a true value clears them and stores the
                // current timestamp under the init-sync preference key.
                if (response.getData().getValue()) {
                    for (UserLibraryInfo issueItem : unsynced) {
                        issueItem.setMustUpdateToServer(false);
                        issueItem.saveToDatabase(getActivity(), AppContext.getAppData().getDatabase().getConfig());
                    }
                    PrefsHelper.getPrefs(getActivity(), ServiceManager.getInstance().getSession().getUserData().getPrefName())
                            .edit().putString("key_userlibrary_was_initsync", Dimens.getTimestamp()).commit();
                }
                // Success rebuilds through refreshEmptyState, which hides the empty view first;
                // failure calls refreshList directly.
                refreshEmptyState();
                if (mode == ShelfMode.RESTORE) {
                    DialogManager.getInstance().getDialogs().notifyFinished(true, false); // finished sync so notify completed for restore mode
                }
            }
        });
        return true;
    }

    @Override
    public void setItems(List<LibraryItem> list) {
        List<LibraryItem> items = new ArrayList<>();
        if (mode == ShelfMode.RESTORE) {
            if (getCurrentSort().equalsIgnoreCase(bookLabel)) {
                items = bookItems;
            } else if (getCurrentSort().equalsIgnoreCase(magazineLabel)) {
                items = magazineItems;
            } else if (getCurrentSort().equalsIgnoreCase(newspaperLabel)) {
                items = newspaperItems;
            } else if (getCurrentSort().equalsIgnoreCase(audioLabel)) {
                items = audioItems;
            } else if (getCurrentSort().equalsIgnoreCase(writerLabel)) {
                items = writerItems;
            } else if (getCurrentSort().equalsIgnoreCase(allLabel)) {
                items = allItems;
            }
        } else if (mode == ShelfMode.READING) {
            items = allItems;
        }
        super.setItems(items);
    }
}
