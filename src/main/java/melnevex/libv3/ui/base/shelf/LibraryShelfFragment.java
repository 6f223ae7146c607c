/*
 * Shows the user's library shelf: rows are read from a local database, split into typed and
 * custom-shelf lists, and refreshed from the server. Starting the screen runs reloadFromServer.
 * Its server path asks for the whole library through MagazineSyncListener, whose background task
 * writes the answer into the database and then calls loadData(true) to redraw from cache. Local
 * edits such as removals, shelf moves, copies and renames are written to the database first and
 * flagged. pushShelfChanges and syncLibraryWithServer push them later, and their success handlers
 * pull again. isFirstLoad and syncing are the shared state that gate the loading indicator and
 * overlapping pushes.
 */
package melnevex.libv3.ui.base.shelf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.arasthel.asyncjob.AsyncJob;
import com.octo.android.robospice.request.SpiceRequest;

import melnevex.lib.LibraryUtils;
import melnevex.lib.Dimens;
import melnevex.lib.PrefsUtils;
import melnevex.lib.TaskQueue;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.app.AppContext;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.link.AudioRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.SyncLibraryRequestIncludeAudioInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.ValueBooleanCore;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.ui.alert.Toaster;
import melnevex.lib.ui.list.BaseListFragment;
import melnevex.lib.ui.list.item.ListItem;
import melnevex.lib.ui.list.item.LibraryItem;
import melnevex.lib.ui.list.FilterOption;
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
import melnevex.libv3.ResourceIds;
import melnevex.libv3.launcher.ShareLauncher;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.tabs.TabHost;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.base.pricedialog.ProgressDialog2;
import melnevex.libv3.ui.view.ActionBarView;
import melnevex.libv3.utilities.ItemNavigator;
import melnevex.libv3.utilities.ShelfSyncer;
import melnevex.libv3.utilities.StringUtils;
import melnevex.libv3.utilities.UsageStorageManager;

public class LibraryShelfFragment extends ShelfListFragment {

    /**
     * Key in the activity's private preferences that decides whether the restore introduction
     * appears after a removal; it reads as true when absent.
     */
    private final String introKey = "isShowIntroduceRestore";
    /**
     * Stays true until the first cache load finishes or a library pull completes or fails. While
     * it is true, the cache loader and createMenuView leave the loading indicator alone.
     */
    boolean isFirstLoad = true;
    /**
     * One listener per fragment, so its issues list is reused and cleared on every library pull.
     */
    private RequestListener<GetMagazineLibraryCore> magazineSyncListener;

    /**
     * True while a library push is in flight; syncLibraryWithServer checks it so a second push is
     * not sent before the first one's handlers reset it.
     */
    private boolean syncing;

    public LibraryShelfFragment() {
        this(null, null);
    }

    public LibraryShelfFragment(TabHost tabHost, Activity activity) {
        super(tabHost, activity);
        // Built here because the listener keeps this fragment so it can call back into it.
        magazineSyncListener = new MagazineSyncListener(this);
    }

    @Override
    public void onStart() {
        // The footer is shown here and hidden again in onStop, so it is visible only while this
        // screen is started.
        FragmentTabs.setFooterVisible(true);
        super.onStart();

        getTracker().trackScreen("Screen - My Shelf");
        // Every start pulls from the server, not just from the cache.
        refreshOnStartAlt();
    }

    @Override
    public void onStop() {
        FragmentTabs.setFooterVisible(false);
        super.onStop();
    }

    @Override
    protected String getPageKey() {
        return "library";
    }

    /**
     * Cached rows are shown first. pushUnsyncedChanges returns true only when a push of unsynced rows
     * was sent. In that case the server pull is left to that push's result handler (handleResult
     * ends with reloadFromServer, which runs loadData(false)), so the pull is not issued twice.
     */
    @Override
    public void loadData() {
        loadData(true);
        if (!pushUnsyncedChanges()) {
            loadData(false);
        }
    }

    /**
     * Clears the empty flag first because syncShelfState skips its library request while the empty
     * view is up.
     */
    protected void reloadFromServer() {
        setEmptyVisible(false);
        loadData(false);
    }

    /**
     * Built once and kept in coverTasks, so later calls reuse the same loader. The first block
     * reads every row from the database and rebuilds the item lists. The second updates the
     * loading indicator and hands allItems to showItems.
     */
    private AsyncJob getLoader() {
        if (coverTasks == null) {
            coverTasks = new AsyncJob.AsyncJobBuilder<Object>()
                    .doInBackground(new AsyncJob.AsyncAction<Object>() {
                        @Override
                        public Object doAsync() {
                            resetAll();
                            // Removed rows are not read (argument false). pendingItems keeps the
                            // full ungrouped list, so onSortOptionSelected can rebuild
                            // downloadedItems from it without another database read.
                            pendingItems = new ArrayList<>(loadLibraryItems(false));

                            // Only the title sort passes the rows through
                            // LibraryUtils.collapseGroupedItems; every other sort keeps a full
                            // copy.
                            if (getSortOptions().get(getSortIndex()).getName().equals(titleLabel)) {
                                downloadedItems = LibraryUtils.collapseGroupedItems(new ArrayList<>(pendingItems));
                            } else {
                                downloadedItems = new ArrayList<>(pendingItems);
                            }

                            // Group tabs and complete states are built from the full pendingItems,
                            // while distributeItems gets the list that may have been collapsed for
                            // the title sort.
                            updateGroupTabs(pendingItems);
                            distributeItems(downloadedItems);
                            restoreMagazineCompletes(pendingItems);
                            restoreBookCompletes(pendingItems);

                            return true;
                        }
                    })
                    .doWhenFinished(new AsyncJob.AsyncResultAction<Object>() {
                        @Override
                        public void onResult(Object result) {
                            // loadData(true) raised the indicator only when isFirstLoad was false,
                            // so it is lowered under the same test. Clearing the flag afterwards
                            // lets later loads show and hide it.
                            if (!isFirstLoad) {
                                setLoadingVisible(false);
                            }
                            isFirstLoad = false;

                            // An empty load is handed on too, so the list empties and
                            // updateView shows the empty view when its flag is set.
                            showItems(allItems);
                        }
                    })
                    .create();
            // A single-thread executor for this one job, so repeated start() calls run their
            // database reads one after another.
            coverTasks.setExecutorService(Executors.newSingleThreadExecutor());
        }
        return coverTasks;
    }

    /**
     * true redraws from the database in the background. false asks the server for both the full
     * library and the custom shelf collection, and each answer ends in a cache reload or a shelf
     * redraw.
     */
    protected void loadData(boolean fromCache) {
        if (fromCache) {
            if (!isFirstLoad) {
                setLoadingVisible(true);
            }
            getLoader().start();
        } else {
            syncShelfState();
            fetchCollection();
        }
    }

    // View kinds: 1 book/default, 2 magazine, 3 newspaper, 4 audio
    @Override
    public View createMenuView(String menuTitle) {
        ActionBarView menuView = null;
        // Returns null, so no action bar is built, during the first load or while the list has
        // content. The bar exists only for the empty state, and building it also lowers the
        // loading indicator.
        if (!isFirstLoad) {
            setLoadingVisible(false);
            if (isEmptyVisible()) {
                // The kind passed to ActionBarView follows the current sort. Every variant
                // refreshes through reloadFromServer and shows the same restore hint; they differ
                // only in the info title.
                if (getCurrentSort().equals(magazineLabel)) {
                    menuView = new ActionBarView(getActivity(), 2, new ActionBarView.Callback() {
                        @Override
                        public void onRefresh() {
                            reloadFromServer();
                        }

                        @Override
                        public void onInfo() {
                            DialogManager.getInstance().getDialogs().showMessage(getActivity().getResources().getString(ResourceIds.StringIds.magazine),
                                    getActivity().getResources().getString(ResourceIds.StringIds.emptyShelfMessage));

                        }

                        @Override
                        public void onHint() {
                            DialogManager.getInstance().getDialogs().showMessage(getResources().getString(ResourceIds.StringIds.restoreHint));
                        }
                    });
                    menuView.setMode(0);
                }
                else if (getCurrentSort().equals(newspaperLabel)) {
                    menuView = new ActionBarView(getActivity(), 3, new ActionBarView.Callback() {
                        @Override
                        public void onRefresh() {
                            reloadFromServer();
                        }

                        @Override
                        public void onInfo() {
                            DialogManager.getInstance().getDialogs().showMessage(getActivity().getResources().getString(ResourceIds.StringIds.newspaper),
                                    getActivity().getResources().getString(ResourceIds.StringIds.emptyShelfMessage));

                        }

                        @Override
                        public void onHint() {
                            DialogManager.getInstance().getDialogs().showMessage(getResources().getString(ResourceIds.StringIds.restoreHint));
                        }
                    });
                    menuView.setMode(0);
                }
                else if (getCurrentSort().equals(audioLabel)) {
                    menuView = new ActionBarView(getActivity(), 4, new ActionBarView.Callback() {
                        @Override
                        public void onRefresh() {
                            reloadFromServer();
                        }

                        @Override
                        public void onInfo() {
                            DialogManager.getInstance().getDialogs().showMessage(getActivity().getResources().getString(ResourceIds.StringIds.audio),
                                    getActivity().getResources().getString(ResourceIds.StringIds.emptyShelfMessage));

                        }

                        @Override
                        public void onHint() {
                            DialogManager.getInstance().getDialogs().showMessage(getResources().getString(ResourceIds.StringIds.restoreHint));
                        }
                    });
                    menuView.setMode(0);
                }
                else {
                    // Custom shelves and the remaining built-in tabs land here and use the sort's
                    // own name as the info title.
                    menuView = new ActionBarView(getActivity(), 1, new ActionBarView.Callback() {
                        @Override
                        public void onRefresh() {
                            reloadFromServer();
                        }

                        @Override
                        public void onInfo() {
                            DialogManager.getInstance().getDialogs().showMessage(getCurrentSort(),
                                    getActivity().getResources().getString(ResourceIds.StringIds.emptyShelfMessage));

                        }

                        @Override
                        public void onHint() {
                            DialogManager.getInstance().getDialogs().showMessage(getResources().getString(ResourceIds.StringIds.restoreHint));
                        }
                    });
                    menuView.setMode(0);
                }
            }
        }
        return menuView;
    }

    @Override
    public boolean isDownloadable(LibraryItem item) {
        return true;
    }

    /**
     * Builds the line under an item: author for books, audio and writer items, name for magazines
     * and newspapers. In the title sort, a groupable item at the top level gets its group's item
     * count instead.
     */
    @Override
    public String getItemTitle(LibraryItem item) {
        String selectedSort = getSortOptions().get(getSortIndex()).getName();
        String title = "";

        if (item.getType() == LibraryItem.ItemType.BOOK
                || item.getType() == LibraryItem.ItemType.AUDIO
                || item.getType() == LibraryItem.ItemType.WRITER) {
            title = ((UserLibraryInfo) item.getData()).getAuthor();
        }
        else if (item.getType() == LibraryItem.ItemType.MAGAZINE
                || item.getType() == LibraryItem.ItemType.NEWSPAPER) {
            title = ((UserLibraryInfo) item.getData()).getName();
        }

        else {
            title = "";
        }

        if (item.getType() == LibraryItem.ItemType.BOOK
                || item.getType() == LibraryItem.ItemType.AUDIO
                || item.getType() == LibraryItem.ItemType.WRITER) {
            if(selectedSort.equalsIgnoreCase(titleLabel) && (((UserLibraryInfo) item.getData()).canHaveGroup()))
            {
                // Inside an opened group, with more than one level on the data stack, each member
                // shows its own name instead of a count.
                if(getDataStackSize() > 1)
                    title = ((UserLibraryInfo) item.getData()).getName();

                else if(groupInfoMap != null && groupInfoMap.get(((UserLibraryInfo) item.getData()).getBookSeriesName()) != null)
                {
                    // Books are grouped by series name here, and magazines below by magazine code.
                    // On a built-in tab the group's issue count is used. On a custom shelf, each
                    // pair of shelf row and group member with equal issue codes adds one.
                    int count = 0;
                    if(isTabName(getCurrentSort()))
                    {
                        count = groupInfoMap.get(((UserLibraryInfo) item.getData()).getBookSeriesName()).getIssuesCount();
                    }
                    else
                    {
                        for (UserMatchingLibraryInfo matchingInfo : getMatchingInfos()) {
                            for (UserLibraryInfo realInfo : groupInfoMap.get(((UserLibraryInfo) item.getData()).getBookSeriesName()).getUserLibraryInfos()){
                                if(realInfo.getIssueCode().equals(matchingInfo.getIssueCode())) {
                                    count++;
                                }
                            }
                        }
                    }
                    // Example: a count of 1 gives "1 " plus the singular label. A count of 0 or 3
                    // takes the plural label, as in "3 " plus plural.
                    String countLabel = FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.itemSingular);
                    if(count != 1)
                        countLabel = FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.itemPlural);
                    title = String.valueOf(count) + " " + countLabel;
                }
            }
        } else if (item.getType() == LibraryItem.ItemType.MAGAZINE || item.getType() == LibraryItem.ItemType.NEWSPAPER) {
            if (selectedSort.equalsIgnoreCase(titleLabel) && (((UserLibraryInfo) item.getData()).canHaveGroup())) {
                if (getDataStackSize() > 1)
                    title = ((UserLibraryInfo) item.getData()).getName();

                else if (groupInfoMap != null && groupInfoMap.get(((UserLibraryInfo) item.getData()).getMagazineCode()) != null) {
                    // Same counting as the book branch, keyed by magazine code instead of series
                    // name.
                    int count = 0;
                    if (isTabName(getCurrentSort())) {
                        count = groupInfoMap.get(((UserLibraryInfo) item.getData()).getMagazineCode()).getIssuesCount();
                    } else {
                        for (UserMatchingLibraryInfo matchingInfo : getMatchingInfos()) {
                            for (UserLibraryInfo realInfo : groupInfoMap.get(((UserLibraryInfo) item.getData()).getMagazineCode()).getUserLibraryInfos()) {
                                if (realInfo.getIssueCode().equals(matchingInfo.getIssueCode())) {
                                    count++;
                                }
                            }
                        }
                    }
                    String countLabel = FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.itemSingular);
                    if (count != 1)
                        countLabel = FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.itemPlural);
                    title = String.valueOf(count) + " " + countLabel;
                }
            }
        }
        return title;
    }

    /**
     * allLabel passes every item, and a built-in type label passes items of that type. Anything
     * else, including a type label on an item of another type, is treated as a custom shelf name.
     * The item then passes when a shelf row with issue code, item type and shelf name all set
     * carries that name and the item's issue code.
     */
    @Override
    public boolean matchesFilter(LibraryItem item, String filter) {
        boolean result = false;
        if (filter.equals(allLabel)) {
            result = true;
        } else if (filter.equals(writerLabel) && item.getType() == LibraryItem.ItemType.WRITER) {
            result = true;
        } else if (filter.equals(bookLabel) && item.getType() == LibraryItem.ItemType.BOOK) {
            result = true;
        } else if (filter.equals(magazineLabel) && item.getType() == LibraryItem.ItemType.MAGAZINE) {
            result = true;
        } else if (filter.equals(newspaperLabel) && item.getType() == LibraryItem.ItemType.NEWSPAPER) {
            result = true;
        } else if (filter.equals(audioLabel) && item.getType() == LibraryItem.ItemType.AUDIO) {
            result = true;
        } else {
            for (UserMatchingLibraryInfo info : getMatchingInfos()) {
                if (info.getIssueCode() != null
                        && info.getItemType() != null
                        && info.getShelfName() != null) {
                    if (filter.equals(info.getShelfName())
                            && info.getIssueCode().equals(((UserLibraryInfo) item.getData()).getIssueCode())) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean isGroupingEnabled() {
        return true;
    }

    /**
     * Built-in tab titles come first, without duplicates. Each custom shelf name follows, taken
     * from rows with no issue code and no item type, as opposed to the item rows that
     * matchesFilter reads.
     */
    @Override
    public List<String> getShelfNames() {
        List<String> result = new ArrayList<String>();
        for (String tabName : tabTitles) {
            if (!result.contains(tabName)) {
                result.add(tabName);
            }
        }
        for (UserMatchingLibraryInfo info : getMatchingInfos()) {
            if (info.getShelfName() != null) {
                if (!result.contains(info.getShelfName()) && (info.getIssueCode() == null && info.getItemType() == null)) {
                    result.add(info.getShelfName());
                }
            }
        }

        return result;
    }

    /**
     * Same shelf rows as getShelfNames but without the tab titles. Move and copy use the dialog's
     * chosen position as an index into this list.
     */
    @Override
    public List<String> getCustomShelfNames() {
        List<String> result = new ArrayList<String>();

        for (UserMatchingLibraryInfo info : getMatchingInfos()) {
            if (!result.contains(info.getShelfName()) && (info.getIssueCode() == null && info.getItemType() == null)) {
                result.add(info.getShelfName());
            }
        }

        return result;
    }

    /**
     * Audio items go through checkAndLoad. Books, magazines, newspapers and writer items go
     * through handleItemClick with the download listener, and other types do nothing.
     */
    @Override
    public void onItemClicked(View view, int position, ListItem<LibraryItem> item) {
        LibraryItem.ItemType itemType = item.getItem().getType();
        if (itemType == LibraryItem.ItemType.BOOK
                || itemType == LibraryItem.ItemType.MAGAZINE
                || itemType == LibraryItem.ItemType.NEWSPAPER
                || itemType == LibraryItem.ItemType.WRITER) {
            handleItemClick(view, item, position, downloadListener);

        } else if (itemType == LibraryItem.ItemType.AUDIO) {
            checkAndLoad(item, position);
        }
    }

    /**
     * Returns false for an empty selection or an unknown action. Remove, move and copy return true
     * even when the work happens later in a dialog callback, or, for move on a built-in tab, not
     * at all.
     */
    @Override
    public boolean onActionSelected(String actionName, final List<ListItem<LibraryItem>> items) {
        boolean result = true;

        if (items.size() == 0) {
            result = false;
        } else if (actionName.equalsIgnoreCase(removeLabel)) {
            // On a custom shelf, remove only deletes the items' rows for that shelf from the local
            // database and redraws; the library rows themselves stay.
            if (!isTabName(getCurrentSort())) {
                for (ListItem<LibraryItem> item : items) {
                    if (item.getItem().getData() instanceof UserLibraryInfo) {
                        UserLibraryInfo info = (UserLibraryInfo) item.getItem().getData();
                        OrmUserLibraryDatabaseManager.getInstance(
                                getActivity(),
                                ServiceManager.getInstance().getSession().getAccount().getDatabaseName())
                                .removeCustomShelfBook(info.getIssueCode(), getCurrentSort());
                    }
                }

                reloadItems();
                onSortChanged();
            }
            else {
                // On a built-in tab a confirmation is required, because this path marks the
                // library rows themselves as removed.
                AlertDialogs.showConfirm(
                        getActivity(),
                        true,
                        getString(ResourceIds.StringIds.removeTitle),
                        getString(ResourceIds.StringIds.removeMessage),
                        getString(ResourceIds.StringIds.remove),
                        getString(ResourceIds.StringIds.cancel),
                        true,
                        true,
                        new AlertDialogs.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // One timestamp is shared by every row removed in this
                                // confirmation.
                                String timestamp = Dimens.getTimestamp();
                                List<UserLibraryInfo> usageItems = new ArrayList<UserLibraryInfo>();

                                for (ListItem info : items) {
                                    if (((LibraryItem) info.getItem()).getData() instanceof UserLibraryInfo) {
                                        String contentName = "", contentType = "";
                                        UserLibraryInfo itemInfo = (UserLibraryInfo) ((LibraryItem) info.getItem()).getData();
                                        String categoryName = itemInfo.getMagazineName();
                                        String id = itemInfo.getMagazineCode();
                                        String issue = itemInfo.getIssueCode();

                                        // The tracking type is worked out per item. Newspapers are
                                        // reported with the magazine type, and writer items with
                                        // an empty name and type.
                                        if (((LibraryItem) info.getItem()).getType() == LibraryItem.ItemType.BOOK) {
                                            contentName = itemInfo.getMagazineName();
                                            contentType = "Book";
                                        } else if (((LibraryItem) info.getItem()).getType() == LibraryItem.ItemType.AUDIO) {
                                            contentName = itemInfo.getMagazineName();
                                            contentType = "Audio";
                                        } else if (((LibraryItem) info.getItem()).getType() == LibraryItem.ItemType.MAGAZINE) {
                                            contentName = itemInfo.getName();
                                            contentType = "Magazine";
                                        } else if (((LibraryItem) info.getItem()).getType() == LibraryItem.ItemType.NEWSPAPER) {
                                            contentName = itemInfo.getName();
                                            contentType = "Magazine";
                                        }

                                        // Tracking runs for every removed library item before its
                                        // row is changed.
                                        getTracker().trackIssueAction(categoryName, contentName, id, contentType, issue);

                                        usageItems.add(itemInfo);

                                        // Writer items and non-sample items are kept as removed
                                        // rows flagged for the server, so the next push can report
                                        // the removal. Sample items are deleted from the database
                                        // instead.
                                        if (((LibraryItem) info.getItem()).getType() == LibraryItem.ItemType.WRITER) {
                                            itemInfo.setTimestamp(timestamp);
                                            itemInfo.setRemove(true);
                                            itemInfo.setMustUpdateToServer(true);
                                            itemInfo.setRecentReadDate("2010-03-01T00:00:00Z");
                                            itemInfo.setDownloadQueueProgress(0);
                                            itemInfo.saveToDatabase(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());
                                        } else if (!itemInfo.isSample()) {
                                            itemInfo.setTimestamp(timestamp);
                                            itemInfo.setRemove(true);
                                            itemInfo.setMustUpdateToServer(true);

                                            itemInfo.setRecentReadDate("2010-03-01T00:00:00Z");
                                            itemInfo.setDownloadQueueProgress(0);
                                            itemInfo.saveToDatabase(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());
                                        } else {
                                            itemInfo.deleteFromDatabase(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());
                                        }

                                        updateCompleteState(itemInfo, false);
                                    }
                                }

                                // Stored content is deleted for each removed item: audio items
                                // through their per-user audio record, others through the library
                                // row.
                                if (usageItems.size() > 0) {
                                    final List<UsageItemTarget> deleteTargets = new ArrayList<UsageItemTarget>();
                                    for (UserLibraryInfo item : usageItems) {
                                        if (item.isAudioType()) {
                                            ObAudioUserData userData = ObAudioUserData.find(ServiceManager.getInstance().getSession().getAccount().getUserInfo().getUserKey(), item.getAudioBookID(), getActivity());
                                            deleteTargets.add(new UsageItemAudioBookInfoAdapter(userData));
                                        } else
                                            deleteTargets.add(new UsageItemUserLibraryInfo(item));
                                    }
                                    UsageStorageManager.getInstance2().deleteTargets(deleteTargets, false);

                                    // Clicks stay disabled until the push below resolves.
                                    // syncLibraryWithServer re-enables them when it finds nothing
                                    // to send or when its request finishes.
                                    setClickEnabled(false);
                                    TaskQueue.getInstance().flush();
                                    notifyDataChanged();
                                    // A removal made inside an opened group steps back one level
                                    // of the data stack.
                                    if (getDataStackSize() > 1) {
                                        popDataStack();
                                    }

                                    // Redraws from cache first, then pushes the removals; the
                                    // push's success or failure handler pulls from the server
                                    // again.
                                    loadData(true);
                                    syncLibraryWithServer();
                                }

                                setSelectionMode(BaseListFragment.SelectionMode.SINGLE);
                                // The introduction is posted rather than shown inline, so it opens
                                // after the confirm callback returns. It keeps appearing after
                                // removals until a listener stores false under introKey.
                                if (shouldShowIntroduce()) {
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialogs.showOptions(
                                                    getActivity(),
                                                    false,
                                                    getString(ResourceIds.StringIds.introduceRestoreTitle),
                                                    getString(ResourceIds.StringIds.introduceRestoreMessage),
                                                    getString(ResourceIds.StringIds.introduceRestorePositive),
                                                    getString(ResourceIds.StringIds.introduceRestoreNegative),
                                                    new AlertDialogs.ResultListener() {
                                                        @Override
                                                        public void onResult(boolean show) {
                                                            // Either listener turns the introduction off when
                                                            // called with true; only the result listener then
                                                            // shows the restore hint.
                                                            if (show)
                                                                setShowIntroduceRestore(false);
                                                            DialogManager.getInstance().getDialogs().showMessage(getResources().getString(ResourceIds.StringIds.restoreHint));
                                                        }
                                                    },
                                                    new AlertDialogs.ChoiceListener() {
                                                        @Override
                                                        public void onChoice(boolean show) {
                                                            if (show)
                                                                setShowIntroduceRestore(false);
                                                        }
                                                    });
                                        }
                                    });


                                }
                            }
                        },
                        new AlertDialogs.CancelListener() {
                            @Override
                            public void onCancel() {
                            }
                        });
            }
        } else if (actionName.equalsIgnoreCase(moveLabel)) {
            // Move is only acted on from a custom shelf, because it takes items out of the current
            // shelf and puts them on the chosen one.
            if (!isTabName(getCurrentSort())) {
                showCategoryDialog(moveLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (ListItem<LibraryItem> item : items) {
                            if (item.getItem().getData() instanceof UserLibraryInfo) {
                                UserLibraryInfo info = (UserLibraryInfo) item.getItem().getData();
                                // Each item keeps its issue code and type; only the shelf name
                                // changes from the current one to the chosen one.
                                OrmUserLibraryDatabaseManager.getInstance(
                                        getActivity(),
                                        ServiceManager.getInstance().getSession().getAccount().getDatabaseName())
                                        .moveCustomShelfBook(
                                                info.getIssueCode(),
                                                info.getItemType(),
                                                getCurrentSort(),
                                                getCustomShelfNames().get(which));
                            }
                        }

                        // Shelf changes are pushed before the local redraw, and the push's own
                        // handlers redraw again when the server answers.
                        pushShelfChanges();
                        reloadItems();
                        onSortChanged();
                    }
                });
            }
        } else if (actionName.equalsIgnoreCase(copyLabel)) {
            // Copy works from any tab and adds the items to the chosen custom shelf, leaving them
            // where they are.
            showCategoryDialog(copyLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    for (ListItem<LibraryItem> item : items) {
                        if (item.getItem().getData() instanceof UserLibraryInfo) {
                            UserLibraryInfo info = (UserLibraryInfo) item.getItem().getData();
                            OrmUserLibraryDatabaseManager.getInstance(
                                    getActivity(),
                                    ServiceManager.getInstance().getSession().getAccount().getDatabaseName())
                                    .copyCustomShelfBook(
                                            info,
                                            getCustomShelfNames().get(which));
                        }
                    }

                    pushShelfChanges();
                    reloadItems();
                    onSortChanged();
                }
            });
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Defaults to true, so the introduction shows until false has been stored.
     */
    private boolean shouldShowIntroduce() {
        return getActivity().getPreferences(Activity.MODE_PRIVATE).getBoolean(introKey, true);
    }

    private void setShowIntroduceRestore(boolean show) {
        SharedPreferences.Editor editor = getActivity().getPreferences(Activity.MODE_PRIVATE).edit();
        editor.putBoolean(introKey, show);
        // commit writes synchronously, so the next removal already reads the new value.
        editor.commit();
    }

    /**
     * Remove is always offered. Copy and move need the shelf tab, and move also needs an open
     * custom shelf, matching the checks in onActionSelected.
     */
    @Override
    public List<String> getMenuActions() {
        List<String> result = new ArrayList<String>();
        result.add(removeLabel);
        if (isShelfTabEnabled()) {
            result.add(copyLabel);
            if (!isTabName(getCurrentSort()))
                result.add(moveLabel);
        }
        return result;
    }

    /**
     * Returns -1 for everything except a null item, which gets the default badge, and audio items.
     * An audio item gets the read badge once it is marked read or has at least one downloaded
     * chapter, and the new badge otherwise.
     */
    @Override
    public int getBadgeIcon(LibraryItem item) {
        int result = -1;

        if (item == null) {
            result = ResourceIds.DrawableIds.badge_default;
        } else if (item.getData() instanceof UserLibraryInfo) {
            UserLibraryInfo info = (UserLibraryInfo) item.getData();
            if (item.getType() == LibraryItem.ItemType.AUDIO) {
                // Audio issue codes must parse as integers; Integer.valueOf throws
                // NumberFormatException otherwise.
                int issueCode = Integer.valueOf(info.getIssueCode());

                List<ObAudioChapterData> chapters = ObAudioChapterData.findDownloadedAll(issueCode, getActivity());
                List<ObAudioChapterData> splittedChapters = AudioLauncher.sortChapters(chapters);

                if (info.isReaded() || splittedChapters.size() > 0)
                    result = ResourceIds.DrawableIds.badge_audio_read;
                else
                    result = ResourceIds.DrawableIds.badge_audio_new;
            }
        }

        return result;
    }

    /**
     * Rebuilds the shown lists from pendingItems, the ungrouped rows kept by the last cache load,
     * so a sort change needs no database read. Only the title sort collapses groups.
     */
    @Override
    public void onSortOptionSelected(FilterOption<ListItem<LibraryItem>> option) {
        String selectedSort = option.getName();

        if (selectedSort.equalsIgnoreCase(titleLabel)) {
            clearVisibleItems();
            downloadedItems = LibraryUtils.collapseGroupedItems(new ArrayList<>(pendingItems));
            distributeItems(downloadedItems);
            showItems(allItems);
        }
        else {
            clearVisibleItems();
            downloadedItems = new ArrayList<>(pendingItems);
            distributeItems(downloadedItems);
            showItems(allItems);
        }
    }

    /**
     * Edits apply only when the target name is not a built-in tab. For add and rename, a non-null
     * lookup of the target name counts as a clash and only a toast is shown. Otherwise the local
     * change is made and pushed.
     */
    @Override
    public void onShelfEdited(BaseListFragment.EditAction action, String src, String dst) {
        OrmUserLibraryDatabaseManager manager = OrmUserLibraryDatabaseManager.getInstance(getActivity(),
                ServiceManager.getInstance().getSession().getAccount().getDatabaseName());

        if (!isTabName(dst)) {
            if (action.equals(BaseListFragment.EditAction.ADD)) {
                List<UserMatchingLibraryInfo> infos = manager.getMatchingLibraryInfos(dst, UserMatchingLibraryInfo.Status.MustDeleteToServer);
                if (infos != null)
                    Toaster.show(getActivity(), dst + " is already exists.", Toast.LENGTH_LONG);
                else {
                    manager.addShelf(dst);
                    pushShelfChanges();
                }
            }
            else if (action.equals(BaseListFragment.EditAction.DELETE)) {
                // Delete also calls onSortChanged to redraw the current view.
                manager.deleteShelf(src);
                pushShelfChanges();
                onSortChanged();
            }
            else if (action.equals(BaseListFragment.EditAction.RENAME)) {
                List<UserMatchingLibraryInfo> infos = manager.getMatchingLibraryInfos(dst, UserMatchingLibraryInfo.Status.MustDeleteToServer);
                if (infos != null)
                    Toaster.show(getActivity(), dst + " is already exists.", Toast.LENGTH_LONG);
                else {
                    manager.renameShelf(src, dst);
                    pushShelfChanges();
                }
            }

            reloadItems();

            // If the current shelf no longer exists, the view falls back to the first shelf name,
            // which is the first built-in tab title when there is one.
            if (!isOnShelf(getCurrentSort())) {
                setCurrentSort(getShelfNames().get(0));
            }
        }
    }

    @Override
    public boolean isShelfTabEnabled() {
        // Read from a boolean resource, so it is set by the app's resources rather than by user
        // settings.
        return FragmentTabs.instance.getResources().getBoolean(ResourceIds.BoolIds.enableShelfTab) ? true : false;
    }

    /**
     * Opens sharing for an item. The index codes passed to ShareLauncher are book 1, magazine 2,
     * newspaper 3 and writer 5, and newspapers reuse the magazine path. Writer items get an index
     * but no path, so the check below launches nothing for them. Audio items open their audio page
     * through ItemNavigator and return early.
     */
    @Override
    public void onItemAction(int actionType, ListItem<LibraryItem> item) {
        int index = 0;
        String path = "";
        LibraryItem.ItemType itemType = item.getItem().getType();
        UserLibraryInfo info = (UserLibraryInfo) item.getItem().getData();

        if (itemType == LibraryItem.ItemType.BOOK) {
            index = 1;
            path = getString(ResourceIds.StringIds.book);
        } else if (itemType == LibraryItem.ItemType.MAGAZINE) {
            index = 2;
            path = getString(ResourceIds.StringIds.magazine);
        } else if (itemType == LibraryItem.ItemType.NEWSPAPER) {
            index = 3;
            path = getString(ResourceIds.StringIds.magazine);
        } else if (itemType == LibraryItem.ItemType.WRITER) {
            index = 5;
        } else if (itemType == LibraryItem.ItemType.AUDIO) {
            AudioRequest request = new AudioRequest();
            // The path is built from the app name and the item's audio book ID.
            request.setPath("/app/" + PaymentMethods.appName + "/audio/" + info.getAudioBookID());
            new ItemNavigator(getActivity(), getSpiceManager()).launch(request,
                    FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.loadingMessage));
            return;
        }

        if (index != 0 && !path.isEmpty()) {
            WidgetInfo widgetInfo = new WidgetInfo();
            // Example: for a book with issue code 123, the link is the app's scheme, then
            // ://shop/, then the book path string, then /issue?id=123.
            widgetInfo.setLinkUrl(PaymentMethods.urlScheme + "://shop/" + path + "/issue?id=" + info.getIssueCode());
            widgetInfo.setIsMatureContent(info.isMatureContent());
            new ShareLauncher(this, getSpiceManager(), index).launch(widgetInfo,
                    FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.loadingMessage));
        }


    }

    @Override
    public int getRequestCode() {
        return 0x30;
    }

    /**
     * In the title sort, a groupable item is removable only when it has no group info. Otherwise
     * an item is removable only if it is not complete, has nothing in usage storage, has no
     * download progress above zero and is not read. Non-library data gives false, and any
     * exception during the checks gives true.
     */
    public boolean canRemove(LibraryItem item) {
        boolean result = false;
        try {
            if (item.getData() instanceof UserLibraryInfo) {
                UserLibraryInfo info = (UserLibraryInfo) item.getData();

                boolean isTitle = getSortOptions().get(getSortIndex()).getName().equals(titleLabel);
                if (info.canHaveGroup() && isTitle) {
                    result = hasGroupInfo(info) ? false : true;
                }
                else if (!isComplete(item) && !UsageStorageManager.getInstance2().isIssueStored(info) && info.getDownloadQueueProgress() <= 0) {
                    result = info.isReaded() ? false : true;
                }
            }
        }
        catch (Exception ex) {
            result = true;
        }

        return result;
    }

    /**
     * Fills groupInfoMap and seriesItemsMap from the database for the given names, keyed by group
     * name and added to what the maps already hold. It then hands the qualifying groups to
     * ShelfSyncer as group name to issue code to row.
     */
    @Override
    protected void loadGroups(List<String> pendingItems) {
        boolean excluded = false;
        OrmUserLibraryDatabaseManager info = OrmUserLibraryDatabaseManager.getInstance(FragmentTabs.instance,
                AppContext.getInstance().getAccount().getDatabaseName());

        groupInfoMap.putAll(info.getGroupUserLibraryInfos(pendingItems, UserUtils.getUserId(getActivity()), false));

        for (UserLibraryGroupItemInfo groupItem : groupInfoMap.values()) {
            List<LibraryItem> seriesItems = new ArrayList<LibraryItem>();

            for (UserLibraryInfo realInfo : groupItem.getUserLibraryInfos()) {
                seriesItems.add(wrapItem(realInfo));
            }

            // Each group's members are stored as wrapped list items under the group's name.
            seriesItemsMap.put(groupItem.getGroupName(), seriesItems);
        }

        // Only groups without book, audio, epub or writer items are handed to the syncer
        Map<String, Map<String, UserLibraryInfo>> seriesLibraryInfoMap = new HashMap<String, Map<String, UserLibraryInfo>>();

        for (UserLibraryGroupItemInfo groupInfo : groupInfoMap.values()) {
            Map<String, UserLibraryInfo> issueMap = new HashMap<String, UserLibraryInfo>();
            // Reset for each group. At the first excluded member the loop stops, and that group's
            // partly filled issue map is dropped.
            excluded = false;

            for (UserLibraryInfo realInfo : groupInfo.getUserLibraryInfos()) {
                if(realInfo.isBookType() || realInfo.isAudioType() || realInfo.isEpubFormat() || realInfo.isWriterBookType()) {
                    excluded = true;
                    break;
                }

                issueMap.put(realInfo.getIssueCode(), realInfo);
            }

            if (!excluded) {
                seriesLibraryInfoMap.put(groupInfo.getGroupName(), issueMap);
            }
        }

        // ShelfSyncer is started even when no group qualifies, with an empty map.
        new ShelfSyncer().start(FragmentTabs.instance, seriesLibraryInfoMap, ServiceManager.getInstance().getSession().getAccount().getUserInfo().getUserKey());
    }

    /**
     * Asks the server for the whole library for this user, app and language, and
     * MagazineSyncListener receives the answer. Nothing is sent while the empty view is up.
     */
    private void syncShelfState() {
        if (!isEmptyVisible()) {
            SpiceRequest request = ServiceManager.getInstance().getRequestService().getLibraryApi().requestGetAllLibrary(

                    String.valueOf(AppContext.getInstance().getAccount().getUserId()),
                    PaymentMethods.appName,
                    AppContext.getInstance().getConfig().getLanguage());
            // The indicator stays up until MagazineSyncListener or its completion callback lowers
            // it.
            setLoadingVisible(true);
            getSpiceManager().execute(request, magazineSyncListener);
        }
    }


    /**
     * Runs the parent refresh, then syncLibrary with the same flag.
     */
    @Override
    public void refresh(boolean refresh) {
        super.refresh(refresh);
        syncLibrary(refresh);
    }

    /**
     * false leads to loadData(false), the server path, and true leads to loadData(true), the cache
     * path. The false case also marks the data as not loaded, starts the request manager if needed
     * and clears the empty flag that syncShelfState checks.
     */
    public void syncLibrary(boolean hasInternet) {
        if (!hasInternet) {
            dataLoaded = false;
            if (!getSpiceManager().isStarted()) {
                getSpiceManager().start(FragmentTabs.instance);
            }
            setEmptyVisible(false);

        }
        loadData(hasInternet);
    }

    public void refreshOnStartAlt() {
        reloadFromServer();
    }

    public void onSelectionChangedAlt() {
        reloadFromServer();
    }

    /**
     * Sample rows are stored like library rows but flagged as samples, so a later removal deletes
     * them instead of flagging them for the server. The shelf is redrawn from cache only.
     */
    public void addSampleIssue(MagazineIssueInfo issue) {
        UserLibraryInfo info = new UserLibraryInfo(issue, true);
        info.setSample(true);
        info.saveToDatabase(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());

        loadData(true);
    }

    /**
     * The flag is passed to the database query together with the current user id.
     */
    private List<UserLibraryInfo> loadLibraryItems(boolean includeWriterLibrary) {
        return OrmUserLibraryDatabaseManager.getInstance(getActivity(),
                AppContext.getInstance().getAccount().getDatabaseName())
                .getAllUserLibraryInfoItems(includeWriterLibrary, UserUtils.getUserId(getActivity()));
    }

    /**
     * Returns true only when syncLibraryWithServer actually sent a request, which is what lets
     * loadData skip its own server pull. Offline, nothing is pushed and false is returned.
     */
    protected boolean pushUnsyncedChanges() {
        boolean result = false;
        if (PaymentMethods.checkNetwork(getActivity(), true)) {
            pushShelfChanges();
            result = syncLibraryWithServer();
        }

        return result;
    }

    /**
     * Renames go first, and the collection sync runs from the rename's success handler, so the
     * server gets it after the new names. needSyncCollection is read before the rename request and
     * captured. A rename failure therefore skips the collection sync and only redraws.
     */
    protected void pushShelfChanges() {
        if (PaymentMethods.checkNetwork(getActivity(), true) && isShelfTabEnabled()) {
            OrmUserLibraryDatabaseManager collectionLibraryDB = OrmUserLibraryDatabaseManager.getInstance(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());
            // Both checks read the local shelf rows before any request is sent.
            boolean needRenameCollection = collectionLibraryDB.getUnRenameMatchingLibraryInfos().size() > 0 ? true : false;
            final boolean needSyncCollection = collectionLibraryDB.getAllUnsyncMatchingLibraryInfos().size() > 0 ? true : false;

            if (needRenameCollection) {
                renameCollection(new RequestListener<ValueBooleanCore>() {
                    @Override
                    public void onRequestSuccess(ValueBooleanCore valueBooleanCore) {
                        handleSuccess(valueBooleanCore);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        Toaster.show(getActivity(), spiceException.getMessage(), Toast.LENGTH_LONG);
                        reloadItems();
                        onSortChanged();
                    }

                    public void handleSuccess(ValueBooleanCore valueBooleanCore) {
                        if (needSyncCollection)
                            syncCollection();
                    }
                });
            } else if (needSyncCollection)
                syncCollection();
        }
    }

    /**
     * Sends every locally renamed shelf row with the user's key, token and code; the caller's
     * listener handles the answer.
     */
    protected void renameCollection(final RequestListener<ValueBooleanCore> listener) {
        if (isShelfTabEnabled()) {
            OrmUserLibraryDatabaseManager collectionLibraryDB = OrmUserLibraryDatabaseManager.getInstance(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());

            SpiceRequest request = ServiceManager.getInstance().getRequestService().getLibraryApi().requestRenameCollection(

                    ServiceManager.getInstance().getSession().getAccount().getUserInfo().getUserKey(),
                    AppContext.getInstance().getToken(),
                    ServiceManager.getInstance().getSession().getAccount().getUserInfo().getUserCode(),
                    collectionLibraryDB.getUnRenameMatchingLibraryInfos());

            getSpiceManager().execute(request, listener);
        }
    }

    /**
     * Sends every unsynced shelf row. The server's reply replaces the local shelf rows, all stored
     * with Normal status, and the shelves and current view are then redrawn. On failure the local
     * state is only redrawn.
     */
    protected void syncCollection() {
        if (isShelfTabEnabled()) {
            OrmUserLibraryDatabaseManager collectionLibraryDB = OrmUserLibraryDatabaseManager.getInstance(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());

            SpiceRequest request = ServiceManager.getInstance().getRequestService().getLibraryApi().requestSyncCollectionLibrary(

                    ServiceManager.getInstance().getSession().getAccount().getUserInfo().getUserKey(),
                    AppContext.getInstance().getToken(),
                    ServiceManager.getInstance().getSession().getAccount().getUserInfo().getUserCode(),
                    collectionLibraryDB.getAllUnsyncMatchingLibraryInfos());

            getSpiceManager().execute(request, new RequestListener<CollectionLibraryCore>() {
                @Override
                public void onRequestSuccess(CollectionLibraryCore collectionLibraryCore) {
                    handleCollection(collectionLibraryCore);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    Toaster.show(getActivity(), spiceException.getMessage(), Toast.LENGTH_LONG);
                    reloadItems();
                    onSortChanged();
                }

                public void handleCollection(CollectionLibraryCore collectionLibraryCore) {
                    OrmUserLibraryDatabaseManager customLibraryDB = OrmUserLibraryDatabaseManager.getInstance(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());

                    List<UserMatchingLibraryInfo> list = new ArrayList<UserMatchingLibraryInfo>();
                    for (CollectionLibraryInfo collectionLibraryInfo : collectionLibraryCore.getData().getList()) {
                        list.add(new UserMatchingLibraryInfo(collectionLibraryInfo, UserMatchingLibraryInfo.Status.Normal));
                    }
                    customLibraryDB.updateMatchingLibraryInfosFromServer(list);

                    reloadItems();
                    onSortChanged();
                }
            });
        }
    }

    /**
     * Redraws the local shelves at once, then replaces them with the server's collection when it
     * answers, in the same way as syncCollection's reply.
     */
    protected void fetchCollection() {
        if (isShelfTabEnabled()) {
            reloadItems();

            SpiceRequest request = ServiceManager.getInstance().getRequestService().getLibraryApi().requestGetCollectionLibrary(

                    ServiceManager.getInstance().getSession().getAccount().getUserInfo().getUserKey(),
                    AppContext.getInstance().getToken(),
                    ServiceManager.getInstance().getSession().getAccount().getUserInfo().getUserCode());

            getSpiceManager().execute(request, new RequestListener<CollectionLibraryCore>() {
                @Override
                public void onRequestSuccess(CollectionLibraryCore collectionLibraryCore) {
                    handleCollection(collectionLibraryCore);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    Toaster.show(getActivity(), spiceException.getMessage(), Toast.LENGTH_LONG);
                    reloadItems();
                    onSortChanged();
                }

                public void handleCollection(CollectionLibraryCore collectionLibraryCore) {
                    OrmUserLibraryDatabaseManager customLibraryDB = OrmUserLibraryDatabaseManager.getInstance(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());

                    List<UserMatchingLibraryInfo> list = new ArrayList<UserMatchingLibraryInfo>();
                    for (CollectionLibraryInfo collectionLibraryInfo : collectionLibraryCore.getData().getList()) {
                        list.add(new UserMatchingLibraryInfo(collectionLibraryInfo, UserMatchingLibraryInfo.Status.Normal));
                    }
                    customLibraryDB.updateMatchingLibraryInfosFromServer(list);

                    reloadItems();
                    onSortChanged();
                }
            });
        }
    }


    /**
     * Sends every unsynced library row in one request and returns true only when it did so. An
     * empty list returns false and re-enables clicks, and a push already in flight also returns
     * false.
     */
    protected boolean syncLibraryWithServer() {
        boolean busy = false;

        if (syncing) {
            // syncing in progress
            setClickEnabled(false);
            busy = false;
        }
        else {
            // A new dialog is made on each call, and the handlers below dismiss the one assigned
            // here.
            progressDialog = new ProgressDialog2(getActivity());
            List<SyncLibraryRequestIncludeAudioInfo> updateItems = new ArrayList<SyncLibraryRequestIncludeAudioInfo>();

            OrmUserLibraryDatabaseManager dbManager = OrmUserLibraryDatabaseManager.getInstance(getActivity(), AppContext.getInstance().getAccount().getDatabaseName());
            // items keeps the rows that were sent, so the handlers update exactly those rows and
            // not whatever is unsynced when the answer arrives.
            final List<UserLibraryInfo> fromDBList = dbManager.getAllUnsyncUserLibraryInfos();
            final List<UserLibraryInfo> items = new ArrayList<UserLibraryInfo>();

            items.addAll(fromDBList);

            if (items.size() == 0) {
                setClickEnabled(true);
                busy = false;
            } else {
                for (UserLibraryInfo info : items) {
                    // Example: a removed row is sent with its issue code, removed set to true, the
                    // timestamp shared by its removal and its item type.
                    updateItems.add(new SyncLibraryRequestIncludeAudioInfo(info.getIssueCode(), info.isRemove(), info.getTimeStamp(), info.getItemType()));
                }

                SpiceRequest request = ServiceManager.getInstance().getRequestService()
                        .getLibraryApi()
                        .requestSyncLibrary(
                                AppContext.getInstance().getToken(),
                                ServiceManager.getInstance().getSession().getAccount().getUserInfo().getUserKey(),
                                updateItems);

                progressDialog.show(false, StringUtils.getString(getActivity(), ResourceIds.StringIds.syncingMessage));
                syncing = true;

                getSpiceManager().execute(request, new RequestListener<ValueBooleanCore>() {
                    @Override
                    public void onRequestSuccess(ValueBooleanCore valueBooleanCore) {
                        handleResult(valueBooleanCore);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        // On failure every sent row is saved again flagged for the server, so a
                        // later push picks it up.
                        syncing = false;

                        setClickEnabled(true);
                        for (UserLibraryInfo item : items) {
                            item.setMustUpdateToServer(true);
                            item.saveToDatabase(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());
                        }
                        progressDialog.dismiss();
                        // The cause's text is shown only when both the exception and its cause are
                        // present.
                        if (spiceException != null && spiceException.getCause() != null && spiceException.getCause().toString() != null) {
                            Toaster.show(getActivity(), spiceException.getCause().toString(), Toast.LENGTH_LONG);
                        }
                    }

                    public void handleResult(ValueBooleanCore booleanCore) {
                        syncing = false;
                        progressDialog.dismiss();
                        setClickEnabled(true);

                        // Only a true value from the server counts as accepted. In that case
                        // removed writer rows are deleted, other rows have their server flag
                        // cleared, and the sync time is stored in the account's preferences. In
                        // either case the shelf is pulled again.
                        if (booleanCore.getData().getValue()) {
                            for (UserLibraryInfo item : items) {
                                if (item.getItemType().equalsIgnoreCase("WriterBook")) {
                                    if (item.isRemove()) {
                                        item.deleteFromDatabase(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());
                                    }
                                } else {
                                    item.setMustUpdateToServer(false);
                                    item.saveToDatabase(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName());
                                }
                            }
                            PrefsUtils.getPrefs(getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName())
                                    .edit().putString("key_userlibrary_was_initsync", Dimens.getTimestamp()).commit();
                        }

                        // This is the pull that loadData skipped when pushUnsyncedChanges returned
                        // true.
                        reloadFromServer();
                    }
                });

                busy = true;
            }
        }

        return busy;
    }

    /**
     * Picks the list for the current view, and a built-in type tab uses its typed list. On a
     * custom shelf with the title sort, ungrouped items are kept, and each group with any member
     * on a complete shelf row appears once as one wrapped matching member. Other sorts, and any
     * other tab, pass allItems through.
     */
    @Override
    public void showItems(List<LibraryItem> items) {
        List<LibraryItem> filteredItems = new ArrayList<LibraryItem>();
        Map<String, LibraryItem> allShelfItems = new HashMap<String, LibraryItem>();

        boolean isTitle = getSortOptions().get(getSortIndex()).getName().equals(titleLabel);
        if (getCurrentSort().equalsIgnoreCase(magazineLabel)) {
            filteredItems = magazineItems;
        } else if (getCurrentSort().equalsIgnoreCase(bookLabel)) {
            filteredItems = bookItems;
        } else if (getCurrentSort().equalsIgnoreCase(newspaperLabel)) {
            filteredItems = newspaperItems;
        } else if (getCurrentSort().equalsIgnoreCase(audioLabel)) {
            filteredItems = audioItems;
        } else if (getCurrentSort().equalsIgnoreCase(writerLabel)) {
            filteredItems = writerItems;
        } else if (!isTabName(getCurrentSort())) {
            if (isTitle) {
                for (LibraryItem item : allItems) {
                    UserLibraryInfo groupedInfo = (UserLibraryInfo) item.getData();
                    if (groupedInfo.canHaveGroup() && hasGroupInfo(groupedInfo)) {
                        for (UserLibraryInfo info : groupInfoMap.get(groupedInfo.getGroupName()).getUserLibraryInfos()) {
                            for (UserMatchingLibraryInfo matchingInfo : getMatchingInfos()) {
                                if (matchingInfo.getIssueCode() != null
                                        && matchingInfo.getItemType() != null
                                        && matchingInfo.getShelfName() != null) {
                                    if (matchingInfo.getIssueCode().equals(info.getIssueCode())) {
                                        // Keyed by group name, so later matches in the same group
                                        // overwrite earlier ones and the group appears only once.
                                        allShelfItems.put(info.getGroupName(), wrapItem(info));
                                    }
                                }
                            }
                        }
                    } else {
                        filteredItems.add(item);
                    }
                }
                for (LibraryItem filteredItem : allShelfItems.values()) {
                    filteredItems.add(filteredItem);
                }
            } else {
                filteredItems = allItems;
            }

        } else {
            filteredItems = allItems;
        }
        super.showItems(filteredItems);
    }

    /**
     * For each issue code that is a key in the default preferences, the key is removed and the
     * matching library row is marked read with the current timestamp. An empty preferences store
     * skips the database entirely.
     */
    public void markReadFromPreferences(List<String> issueCodes, SharedPreferences downloadedIssues) {
        SharedPreferences prefs = PrefsUtils.getDefaultPrefs(FragmentTabs.instance);

        if (prefs.getAll().size() != 0) {
            OrmUserLibraryDatabaseManager info = OrmUserLibraryDatabaseManager.getInstance(FragmentTabs.instance,
                    AppContext.getInstance().getAccount().getDatabaseName());

            for (String key : issueCodes) {
                if (prefs.contains(key)) {
                    prefs.edit().remove(key).commit();
                    info.updateReadedUserLibraryInfo(key, Dimens.getTimestamp());
                }
            }
        }
    }
}
