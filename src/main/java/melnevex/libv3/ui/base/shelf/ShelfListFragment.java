/*
 * Keeps a user's library as per-type item lists (book, magazine, newspaper, writer book, audio)
 * behind a tabbed, sortable list, and opens or downloads an entry when it is tapped. Text and PDF
 * entries go to DownloadManager, and downloadListener and progressListener report back onto the
 * one row held in activeItem and currentPosition. Audio entries run two chained network requests,
 * media list then chapter list, sync the locally stored chapters and start playback. The flag
 * cancelled and cancelActiveLoad stop whichever load is in flight. Per-issue completion is kept in
 * two maps that are written to issue-code stores. Subclasses supply filtering, titles,
 * downloadability and group loading.
 */
package melnevex.libv3.ui.base.shelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.arasthel.asyncjob.AsyncJob;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.util.ISO8601DateFormat;

import melnevex.lib.BookOpener;
import melnevex.lib.DownloadItem;
import melnevex.lib.DownloadManager;
import melnevex.lib.PdfIssueReader;
import melnevex.lib.TaskQueue;
import melnevex.lib.app.AppContext;
import melnevex.lib.app.store.IssueCodeStore;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.core.AppEvent;
import melnevex.lib.core.EventBus;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.model.AudioRequester;
import melnevex.lib.ookbeeme.service.model.AudioResponse;
import melnevex.lib.ookbeeme.service.model.ChapterInfo;
import melnevex.lib.ookbeeme.service.model.ChapterRef;
import melnevex.lib.ookbeeme.service.model.MediaResponse;
import melnevex.lib.ui.callback.AccessCheck;
import melnevex.lib.ui.callback.ChapterSyncListener;
import melnevex.lib.ui.download.DownloadCallback;
import melnevex.lib.ui.callback.DownloadProgressListener;
import melnevex.lib.ui.callback.FinishListener;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.ui.list.BaseListFragment;
import melnevex.lib.ui.list.FilterOption;
import melnevex.lib.ui.list.item.LibraryItem;
import melnevex.lib.ui.list.item.ListItem;
import melnevex.lib.v3.audio.AudioController;
import melnevex.lib.v3.audio.AudioPlayer;
import melnevex.lib.v3.audio.PlaybackCallback;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.PlaybackActivity;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryGroupItemInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserMatchingLibraryInfo;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemAudioChapterInfoAdapter;
import melnevex.lib.v3.util.MatureContent;
import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.base.pricedialog.ProgressDialog2;
import melnevex.libv3.ui.base.tabs.TabHost;
import melnevex.libv3.utilities.StringUtils;
import melnevex.libv3.utilities.UsageStorageManager;

public abstract class ShelfListFragment extends BaseListFragment<LibraryItem> {
    /**
     * Player built by the last audio attempt, either from offline data after a failed request or
     * by startPlayback; each attempt replaces it.
     */
    AudioPlayer audioPlayer;
    protected boolean loaded = false;
    /**
     * Background job handles cancelled by clearData; coverTasks starts null, so clearData checks
     * it before cancelling.
     */
    protected AsyncJob contentTasks = new AsyncJob();
    protected AsyncJob coverTasks;
    /**
     * Labels are static, so every instance shares them; onCreate overwrites them all from string
     * resources, and the empty ones stay empty until then.
     */
    protected static String removeLabel = "Remove";
    protected static String moveLabel = "Move";
    protected static String copyLabel = "Copy";
    protected static String otherLabel = "";
    protected static String bookLabel = "";
    protected static String magazineLabel = "";
    protected static String newspaperLabel = "";
    protected static String audioLabel = "";
    protected static String writerLabel = "";
    private String tag = "MyShelfNewFragment";
    /**
     * Tab order is the "all" label first, then book, magazine, newspaper and audio as the
     * FragmentTabs flags allow; updateGroupTabs and clearData add or drop the writer label at
     * runtime.
     */
    protected List<String> tabTitles = new ArrayList();
    /**
     * Built by distributeItems as the type lists joined in a fixed order, so it is grouped by type
     * rather than in input order.
     */
    protected List<LibraryItem> allItems = new ArrayList();
    private HashMap<String, List<LibraryItem>> itemsByKey = new HashMap();
    protected List<LibraryItem> bookItems = new ArrayList();
    protected List<LibraryItem> magazineItems = new ArrayList();
    protected List<LibraryItem> newspaperItems = new ArrayList();
    protected List<LibraryItem> audioItems = new ArrayList();
    protected List<LibraryItem> writerItems = new ArrayList();
    protected List<UserLibraryInfo> pendingItems = new ArrayList();
    protected List<UserLibraryInfo> downloadedItems = new ArrayList();
    /**
     * Keyed by book series name when the info has one, else by magazine code; hasGroupInfo only
     * tests whether a key is present.
     */
    protected HashMap<String, UserLibraryGroupItemInfo> groupInfoMap = new HashMap();
    /**
     * Books and audio use the series name as the key, magazines and newspapers the magazine code;
     * getSeriesItems reads it with the same keys.
     */
    protected HashMap<String, List<LibraryItem>> seriesItemsMap = new HashMap();
    protected ProgressDialog2 progressDialog;
    /**
     * The network request still outstanding for the audio load in progress; cancelActiveLoad
     * cancels it and sets it to null.
     */
    SpiceRequest pendingRequest;
    PlaybackCallback playbackListener = new PlaybackCallback() {
        @Override
        public void onError(int code) {
            // A playback error only matters while the active row still shows loading; setting
            // cancelled makes the open flow's checks stop at their next step.
            if (ShelfListFragment.this.activeItem != null && ShelfListFragment.this.activeItem.isLoading()) {
                ShelfListFragment.this.activeItem.setLoading(false);
                ShelfListFragment.this.notifyItemChanged(ShelfListFragment.this.currentPosition);
                ShelfListFragment.this.cancelled = true;
            }
        }

        @Override
        public void onStateChanged(AudioPlayer audioPlayer) {
            notifyDataChanged();
        }

        @Override
        public void onCompleted(AudioPlayer audioPlayer) {
            // Marks the usage cache stale and records the finished issue before the current page
            // reloads.
            UsageStorageManager.getInstance2().setUsageCached(false);
            UsageStorageManager.getInstance2().addIssueCode(audioPlayer.getIssueCode(), audioPlayer.getMagazineIssueType(), true);
            DialogManager.getInstance().getCurrentPage().reload(true, false);
        }

        @Override
        public void onStopped(AudioPlayer audioPlayer) {
        }

        @Override
        public boolean isInterrupted() {
            // Always false, so playback never reports itself interrupted from this fragment.
            return false;
        }
    };
    /**
     * The single row being opened, downloaded or loaded for audio, with its adapter position; the
     * listeners above and below redraw only this row.
     */
    ListItem<LibraryItem> activeItem;
    private int currentPosition;
    /**
     * Set by loadItem to the opened entry's data, with its list position and progress listener
     * attached.
     */
    private UserLibraryInfo currentItem;
    protected FinishListener downloadListener = new FinishListener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onDownloaded(DownloadEvent event) {
            // The event is cast to UserLibraryInfo; startDownload passes the UserLibraryInfo
            // itself to BookOpener or PdfIssueReader with this listener.
            UserLibraryInfo issue = (UserLibraryInfo) event;
            issue.setComplete(true);
            // Records completion in the matching completion map and its store before the list is
            // redrawn.
            updateCompleteState(issue, true);
            // A finished download can arrive after the fragment is detached or its activity is
            // closing, when getActivity() is null or going away; the redraw then runs through
            // FragmentTabs.instance instead.
            if (ShelfListFragment.this.getActivity() == null || ShelfListFragment.this.getActivity().isFinishing()) {
                FragmentTabs.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShelfListFragment.this.notifyDataChanged();
                    }
                });
            } else {
                ShelfListFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShelfListFragment.this.notifyDataChanged();
                    }
                });
            }
        }

        @Override
        public void onFailed() {
            Activity activity;
            // Same activity fallback as onDownloaded, so a failure after detachment still reaches
            // the main thread.
            if (ShelfListFragment.this.getActivity() == null || ShelfListFragment.this.getActivity().isFinishing()) {
                activity = FragmentTabs.instance;
            } else {
                activity = ShelfListFragment.this.getActivity();
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a row still showing loading is reset; cancelled makes the AccessCheck
                    // given to openIssue report inactive.
                    if (ShelfListFragment.this.activeItem != null && ShelfListFragment.this.activeItem.isLoading()) {
                        ShelfListFragment.this.activeItem.setLoading(false);
                        ShelfListFragment.this.notifyItemChanged(ShelfListFragment.this.currentPosition);
                        ShelfListFragment.this.cancelled = true;
                    }
                }
            });
        }
    };
    /**
     * Lazy cache of shelf assignments read from the database; null means it is read again on next
     * use, which reloadItems and clearData trigger.
     */
    private List<UserMatchingLibraryInfo> matchingInfos = null;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds the fragment.
     */
    private Handler mainHandler = new Handler();
    private Runnable progressUpdater;
    /**
     * True once the user or a failure has stopped the current load; each async step checks it and
     * resets the row instead of going on.
     */
    boolean cancelled = false;
    protected AudioRequester dataRequester = new AudioRequester();
    Handler uiHandler = new Handler();
    protected DownloadProgressListener progressListener = new DownloadProgressListener() {
        @Override
        public void onProgress(final int position) {
            // Any updater still waiting is removed first, so a burst of progress callbacks
            // produces only one redraw, of the latest position.
            if (ShelfListFragment.this.progressUpdater != null) {
                ShelfListFragment.this.mainHandler.removeCallbacks(ShelfListFragment.this.progressUpdater);
            }
            // Mirrors the running download's cover or content progress on the active item
            ShelfListFragment.this.progressUpdater = new Runnable() {
                @Override
                public void run() {
                    // With no task running there is no progress to read; the row is just redrawn.
                    if (TaskQueue.getInstance() == null || TaskQueue.getInstance().getCurrentTask() == null) {
                        ShelfListFragment.this.notifyItemChanged(position);
                        return;
                    }
                    DownloadEvent issue = TaskQueue.getInstance().getCurrentTask().getIssue();
                    if (issue != null) {
                        // Three stages: cover not yet downloaded shows cover percent, content
                        // fully downloaded clears the spinner, otherwise content percent is shown.
                        if (!issue.isDownloadedCover()) {
                            if (ShelfListFragment.this.activeItem != null) {
                                if (!ShelfListFragment.this.activeItem.isLoading()) {
                                    ShelfListFragment.this.activeItem.setLoading(true);
                                }
                                ShelfListFragment.this.activeItem.setProgress(issue.getCurrentCoverPercent());
                                ShelfListFragment.this.notifyItemChanged(position);
                            }
                        } else if (issue.isDownloadedContent()) {
                            if (ShelfListFragment.this.activeItem != null && ShelfListFragment.this.activeItem.isLoading()) {
                                ShelfListFragment.this.activeItem.setLoading(false);
                                ShelfListFragment.this.notifyItemChanged(position);
                            }
                        } else {
                            int currentContentPercent = issue.getCurrentContentPercent();
                            // Content percents above 100 are ignored and leave the row unchanged.
                            if (currentContentPercent <= 100 && ShelfListFragment.this.activeItem != null) {
                                if (!ShelfListFragment.this.activeItem.isLoading()) {
                                    ShelfListFragment.this.activeItem.setLoading(true);
                                }
                                ShelfListFragment.this.activeItem.setProgress(currentContentPercent);
                                ShelfListFragment.this.notifyItemChanged(position);
                            }
                        }
                    }
                }
            };
            ShelfListFragment.this.mainHandler.post(ShelfListFragment.this.progressUpdater);
        }

        @Override
        public void onFinished() {
        }
    };
    /**
     * Completion maps keyed by issue code: completedIssues for magazineIssueType 0,
     * completedMagazineIssues for type 1, per updateCompleteState.
     */
    private Map<String, UserLibraryInfo> completedIssues = new HashMap();
    private Map<String, UserLibraryInfo> completedMagazineIssues = new HashMap();
    /**
     * Issue-code stores fetched lazily from the user manager, store 0 for books and store 1 for
     * magazines; clearCompleteMaps sets them to null so they are fetched again.
     */
    private IssueCodeStore issueStore;
    private IssueCodeStore magazineIssueStore;

    /**
     * tabHost is accepted but not kept; only the activity goes to the base class.
     */
    public ShelfListFragment(TabHost tabHost, Activity activity) {
        super(activity);
    }

    @Override
    protected void onSelectionChanged(boolean selected) {
        super.onSelectionChanged(selected);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Labels come from FragmentTabs.instance rather than this fragment's context, so that
        // activity must exist when onCreate runs.
        allLabel = FragmentTabs.instance.getString(ResourceIds.StringIds.tab_all);
        bookLabel = FragmentTabs.instance.getString(ResourceIds.StringIds.tab_book);
        magazineLabel = FragmentTabs.instance.getString(ResourceIds.StringIds.tab_magazine);
        newspaperLabel = FragmentTabs.instance.getString(ResourceIds.StringIds.tab_newspaper);
        audioLabel = FragmentTabs.instance.getString(ResourceIds.StringIds.tab_audio);
        writerLabel = FragmentTabs.instance.getString(ResourceIds.StringIds.tab_writer);
        otherLabel = FragmentTabs.instance.getString(ResourceIds.StringIds.tab_other);
        removeLabel = FragmentTabs.instance.getString(ResourceIds.StringIds.action_remove);
        moveLabel = FragmentTabs.instance.getString(ResourceIds.StringIds.action_move);
        copyLabel = FragmentTabs.instance.getString(ResourceIds.StringIds.action_copy);
        // The writer tab is not added here; updateGroupTabs adds it once a writer book is present.
        // otherLabel is never added, yet isTabName still matches it.
        tabTitles.add(allLabel);
        if (FragmentTabs.hasBookTab) {
            tabTitles.add(bookLabel);
        }
        if (FragmentTabs.hasMagazineTab) {
            this.tabTitles.add(magazineLabel);
        }
        if (FragmentTabs.hasNewspaperTab) {
            this.tabTitles.add(newspaperLabel);
        }
        if (FragmentTabs.hasAudioTab) {
            this.tabTitles.add(audioLabel);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Items are changed in place by download and playback listeners, so rows are redrawn on
        // resume and after configuration changes.
        notifyDataChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        notifyDataChanged();
    }

    @Override
    public void loadData() {
    }

    /**
     * Name used by the title sort: series name for groupable book, writer and audio entries, else
     * the item name; magazine name for magazines and newspapers; empty string for any other type.
     */
    public String getSeriesOrMagazineName(LibraryItem entry) {
        if (entry.getType() == LibraryItem.ItemType.BOOK || entry.getType() == LibraryItem.ItemType.WRITER || entry.getType() == LibraryItem.ItemType.AUDIO) {
            return ((UserLibraryInfo) entry.getData()).canHaveGroup() ? ((UserLibraryInfo) entry.getData()).getBookSeriesName() : ((UserLibraryInfo) entry.getData()).getName();
        } else if (entry.getType() == LibraryItem.ItemType.MAGAZINE || entry.getType() == LibraryItem.ItemType.NEWSPAPER) {
            return ((UserLibraryInfo) entry.getData()).getMagazineName();
        } else {
            return "";
        }
    }

    @Override
    public void onSortChanged() {
        // Re-showing allItems lets the base list apply the newly chosen sort to the full set.
        showItems(this.allItems);
    }

    /**
     * Tab names always count as shelves; any other name must match a stored shelf assignment,
     * which can read the database the first time.
     */
    protected boolean isOnShelf(String selectedName) {
        if (isTabName(selectedName)) {
            return true;
        }
        for (UserMatchingLibraryInfo info : getMatchingInfos()) {
            if (selectedName.equals(info.getShelfName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Completion lookup uses pushScrollPosition, where mode 1 returns completedMagazineIssues and
     * mode 0 completedIssues; audio and untyped entries are never complete.
     */
    public boolean isComplete(LibraryItem entry) {
        if (entry.getType() == LibraryItem.ItemType.BOOK || entry.getType() == LibraryItem.ItemType.WRITER) {
            if (pushScrollPosition(1).containsKey(((UserLibraryInfo) entry.getData()).getIssueCode())) {
                return true;
            }
        } else if (entry.getType() == LibraryItem.ItemType.MAGAZINE || entry.getType() == LibraryItem.ItemType.NEWSPAPER) {
            // Under the title sort a magazine or newspaper counts as complete only when
            // getDataStackSize() is above 1; under any other sort only the map lookup decides.
            if (getSortOptions().get(getSortIndex()).getTitle().equals(titleLabel)) {
                if (getDataStackSize() > 1 && pushScrollPosition(0).containsKey(((UserLibraryInfo) entry.getData()).getIssueCode())) {
                    return true;
                }
            } else if (pushScrollPosition(0).containsKey(((UserLibraryInfo) entry.getData()).getIssueCode())) {
                return true;
            }
        }
        return false;
    }

    public boolean isSample(LibraryItem entry) {
        // Only book entries can be samples; other types return false without reading the data.
        return entry.getType() == LibraryItem.ItemType.BOOK ? ((UserLibraryInfo) entry.getData()).isSample() : false;
    }

    public boolean canShowInTab(LibraryItem entry) {
        // Date-based sorts (date, added, recent) never show groups; the other sorts show an entry
        // grouped when groupInfoMap has its key.
        String sortTitle = getSortOptions().get(getSortIndex()).getTitle();
        if (!sortTitle.equalsIgnoreCase(dateLabel) && !sortTitle.equalsIgnoreCase(addedLabel) && !sortTitle.equalsIgnoreCase(recentLabel)) {
            return entry.getData() instanceof UserLibraryInfo ? hasGroupInfo((UserLibraryInfo) entry.getData()) : false;
        } else {
            return false;
        }
    }

    @Override
    public List<FilterOption<ListItem<LibraryItem>>> getSortOptions() {
        List<FilterOption<ListItem<LibraryItem>>> options = new ArrayList();
        options.add(new FilterOption<ListItem<LibraryItem>>() {
            @Override
            public String getTitle() {
                return ShelfListFragment.addedLabel;
            }

            @Override
            public ListItem<LibraryItem> choose(ListItem<LibraryItem> first, ListItem<LibraryItem> second) {
                // choose returns the item that should come first, or null when the two are equal.
                // A fresh formatter is made on each comparison.
                ISO8601DateFormat shortDateFormat = new ISO8601DateFormat();
                try {
                    Date firstDate = shortDateFormat.parse(((UserLibraryInfo) first.getEntry().getData()).getPurchaseDate());
                    Date secondDate = shortDateFormat.parse(((UserLibraryInfo) second.getEntry().getData()).getPurchaseDate());
                    if (firstDate.getTime() == secondDate.getTime()) {
                        return null;
                    }
                    // Equal times already returned null, so this picks the later purchase date: if
                    // first is earlier, second is chosen, giving newest first.
                    return firstDate.getTime() <= secondDate.getTime() ? second : first;
                } catch (Exception e) {
                    // Any exception while reading or parsing either date keeps first in front.
                    return first;
                }
            }
        });
        options.add(new FilterOption<ListItem<LibraryItem>>() {
            @Override
            public String getTitle() {
                return ShelfListFragment.dateLabel;
            }

            @Override
            public ListItem<LibraryItem> choose(ListItem<LibraryItem> first, ListItem<LibraryItem> second) {
                ISO8601DateFormat shortDateFormat = new ISO8601DateFormat();
                try {
                    // Same rule on issue dates: the later issue comes first and equal dates give
                    // null.
                    Date firstDate = shortDateFormat.parse(((UserLibraryInfo) first.getEntry().getData()).getIssueDate());
                    Date secondDate = shortDateFormat.parse(((UserLibraryInfo) second.getEntry().getData()).getIssueDate());
                    if (firstDate.getTime() == secondDate.getTime()) {
                        return null;
                    }
                    return firstDate.getTime() <= secondDate.getTime() ? second : first;
                } catch (Exception e) {
                    return first;
                }
            }
        });
        options.add(new FilterOption<ListItem<LibraryItem>>() {
            @Override
            public String getTitle() {
                return ShelfListFragment.titleLabel;
            }

            @Override
            public ListItem<LibraryItem> choose(ListItem<LibraryItem> first, ListItem<LibraryItem> second) {
                // Ascending by name, ignoring case: "alpha" against "Beta" gives a negative
                // comparison, so first is chosen; names equal apart from case return null.
                String firstName = ShelfListFragment.this.getDataSource().getSeriesOrMagazineName(first.getEntry());
                String secondName = ShelfListFragment.this.getDataSource().getSeriesOrMagazineName(second.getEntry());
                return firstName.equalsIgnoreCase(secondName) ? null : firstName.compareToIgnoreCase(secondName) <= 0 ? first : second;
            }
        });
        options.add(new FilterOption<ListItem<LibraryItem>>() {
            @Override
            public String getTitle() {
                return ShelfListFragment.recentLabel;
            }

            @Override
            public ListItem<LibraryItem> choose(ListItem<LibraryItem> first, ListItem<LibraryItem> second) {
                ISO8601DateFormat shortDateFormat = new ISO8601DateFormat();
                try {
                    // Same rule on the most recent read date: the item read more recently comes
                    // first.
                    Date firstDate = shortDateFormat.parse(((UserLibraryInfo) first.getEntry().getData()).getRecentReadDate());
                    Date secondDate = shortDateFormat.parse(((UserLibraryInfo) second.getEntry().getData()).getRecentReadDate());
                    if (firstDate.getTime() == secondDate.getTime()) {
                        return null;
                    }
                    return firstDate.getTime() <= secondDate.getTime() ? second : first;
                } catch (Exception e) {
                    return first;
                }
            }
        });
        return options;
    }

    public String getCoverUrl(LibraryItem entry) {
        // Entries without UserLibraryInfo data get an empty URL rather than null.
        return entry.getData() instanceof UserLibraryInfo ? ((UserLibraryInfo) entry.getData()).getCoverUrl() : "";
    }

    protected boolean hasGroupInfo(UserLibraryInfo info) {
        // Only infos that can be grouped are checked; the key matches groupInfoMap's rule of
        // series name first, else magazine code.
        boolean contains = false;
        if (info.canHaveGroup()) {
            String magazineCode;
            if (info.haveBookSeriesName()) {
                magazineCode = info.getBookSeriesName();
            } else {
                magazineCode = info.getMagazineCode();
            }
            if (this.groupInfoMap.get(magazineCode) != null) {
                contains = true;
            }
        }
        return contains;
    }

    public List<LibraryItem> getSeriesItems(LibraryItem entry) {
        // Returns a new list, so callers may change it without touching seriesItemsMap; writer and
        // untyped entries give an empty list. The map must hold the key, since addAll of null
        // throws NullPointerException.
        List<LibraryItem> items = new ArrayList();
        if (entry.getData() instanceof UserLibraryInfo) {
            UserLibraryInfo userLibraryInfo = (UserLibraryInfo) entry.getData();
            if (entry.getType() == LibraryItem.ItemType.BOOK) {
                items.addAll(this.seriesItemsMap.get(userLibraryInfo.getBookSeriesName()));
            } else if (entry.getType() == LibraryItem.ItemType.AUDIO) {
                items.addAll(this.seriesItemsMap.get(userLibraryInfo.getBookSeriesName()));
            } else if (entry.getType() == LibraryItem.ItemType.MAGAZINE) {
                items.addAll(this.seriesItemsMap.get(userLibraryInfo.getMagazineCode()));
            } else if (entry.getType() == LibraryItem.ItemType.NEWSPAPER) {
                items.addAll(this.seriesItemsMap.get(userLibraryInfo.getMagazineCode()));
            }
        }
        return items;
    }

    protected boolean isTabName(String name) {
        // True when name equals any tab title or otherLabel; with an empty tabTitles the loop
        // never runs, so even otherLabel gives false.
        for (String title : this.tabTitles) {
            if (name.equals(title) || name.equals(otherLabel)) {
                if (name.equals(title) || name.equals(otherLabel)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * The footer menu hides and shows as the list scrolls.
     */
    @Override
    public void setupRecyclerView(RecyclerView recyclerView, RecyclerView.OnScrollListener onScrollListener) {
        // The scroll listener passed in is not used; the footer menu is attached with null in its
        // place.
        FragmentTabs.footerMenu().attachToRecyclerView(recyclerView, null);
    }

    @Override
    public void startDownload(int i, ListItem item) {
        // Audio entries enqueue nothing but still get their position and progress listener; epub
        // goes to BookOpener, every other format to PdfIssueReader, both reporting to
        // downloadListener.
        UserLibraryInfo userLibraryInfo = (UserLibraryInfo) ((LibraryItem) item.getEntry()).getData();
        if (!userLibraryInfo.isAudioType()) {
            DownloadItem epubDownload;
            if (userLibraryInfo.isEpubFormat()) {
                epubDownload = new BookOpener(getActivity(), userLibraryInfo, this.downloadListener);
            } else {
                epubDownload = new PdfIssueReader(AppContext.getInstance().getUserManager().getConfig(), getActivity(), userLibraryInfo, this.downloadListener, false);
            }
            DownloadManager.getInstance().enqueue(epubDownload, false);
        }
        // The position lets progress callbacks redraw the right row.
        userLibraryInfo.setCurrentLibraryItemPos(i);
        userLibraryInfo.setProgressDownloadCoverListener(this.progressListener);
    }

    @Override
    public void onItemRemoved(ListItem item) {
        // Only entries whose data is a DownloadEvent have stored matching data removed.
        if (((LibraryItem) item.getEntry()).getData() instanceof DownloadEvent) {
            StorageManager.getInstance().removeMatchingIssue((DownloadEvent) ((LibraryItem) item.getEntry()).getData());
        }
    }

    protected void updateGroupTabs(List<UserLibraryInfo> list) {
        // A null or empty list changes nothing, so the writer tab stays as it was.
        if (list != null && list.size() != 0) {
            List<UserLibraryInfo> items = new ArrayList();
            items.addAll(list);
            List<String> groupNames = new ArrayList();
            boolean hasWriterBook = false;
            for (UserLibraryInfo info : items) {
                if (info.isWriterBookType()) {
                    hasWriterBook = true;
                }
                // A group name is kept for groupable magazines and newspapers, or for books, audio
                // and writer books that have a series name, each name once; a book without a
                // series name adds nothing.
                if (info.canHaveGroup() && ((!info.isBookType() && !info.isAudioType() && !info.isWriterBookType()) || info.haveBookSeriesName()) && !groupNames.contains(info.getGroupName())) {
                    groupNames.add(info.getGroupName());
                }
            }
            // Subclasses load group data for these names.
            loadGroups(groupNames);
            if (!this.tabTitles.contains(writerLabel) && hasWriterBook) {
                this.tabTitles.add(writerLabel);
            } else if (this.tabTitles.contains(writerLabel) && !hasWriterBook) {
                this.tabTitles.remove(writerLabel);
                applySort(getShelfNames().get(0));
            }
        }
    }

    protected LibraryItem<UserLibraryInfo> wrapItem(UserLibraryInfo userLibraryInfo) {
        // The first matching predicate wins, checked in the order book, magazine, newspaper,
        // audio, writer; an info matching none becomes type NONE.
        return userLibraryInfo.isBookType() ? new LibraryItem(userLibraryInfo, LibraryItem.ItemType.BOOK) : userLibraryInfo.isMagazineType() ? new LibraryItem(userLibraryInfo, LibraryItem.ItemType.MAGAZINE) : userLibraryInfo.isNewsPaperType() ? new LibraryItem(userLibraryInfo, LibraryItem.ItemType.NEWSPAPER) : userLibraryInfo.isAudioType() ? new LibraryItem(userLibraryInfo, LibraryItem.ItemType.AUDIO) : userLibraryInfo.isWriterBookType() ? new LibraryItem(userLibraryInfo, LibraryItem.ItemType.WRITER) : new LibraryItem(userLibraryInfo, LibraryItem.ItemType.NONE);
    }

    protected void distributeItems(List<UserLibraryInfo> list) {
        // Lists are appended to, not replaced, so resetAll or clearVisibleItems must run first or
        // entries double. Routing uses the item-type string, ignoring case; any other string is
        // dropped and is missing from allItems too.
        if (!(list == null || list.size() == 0)) {
            for (UserLibraryInfo userLibraryInfo : list) {
                if (userLibraryInfo.getItemType().equalsIgnoreCase("Book")) {
                    this.bookItems.add(wrapItem(userLibraryInfo));
                } else if (userLibraryInfo.getItemType().equalsIgnoreCase("Magazine")) {
                    this.magazineItems.add(wrapItem(userLibraryInfo));
                } else if (userLibraryInfo.getItemType().equalsIgnoreCase("Newspaper")) {
                    this.newspaperItems.add(wrapItem(userLibraryInfo));
                } else if (userLibraryInfo.getItemType().equalsIgnoreCase("WriterBook")) {
                    this.writerItems.add(wrapItem(userLibraryInfo));
                } else if (userLibraryInfo.getItemType().equalsIgnoreCase("Audio")) {
                    this.audioItems.add(wrapItem(userLibraryInfo));
                }
            }
            // allItems is rebuilt from the type lists in this order, which is the order showItems
            // first receives.
            this.allItems.addAll(this.bookItems);
            this.allItems.addAll(this.magazineItems);
            this.allItems.addAll(this.newspaperItems);
            this.allItems.addAll(this.writerItems);
            this.allItems.addAll(this.audioItems);
        }
    }

    public void resetAll() {
        // Clears everything that distributeItems and group loading fill, including group, series
        // and pending data that clearVisibleItems keeps.
        this.allItems.clear();
        this.bookItems.clear();
        this.magazineItems.clear();
        this.newspaperItems.clear();
        this.writerItems.clear();
        this.audioItems.clear();
        this.groupInfoMap.clear();
        this.seriesItemsMap.clear();
        this.pendingItems.clear();
        this.downloadedItems.clear();
    }

    public void clearData() {
        // Drops queued download tasks, every list, the completion maps and their stores, and the
        // shelf cache, then cancels background jobs.
        TaskQueue.getInstance().clear();
        resetAll();
        clearCompleteMaps();
        this.dataLoaded = false;
        setEmptyVisible(false);
        this.matchingInfos = null;
        if (this.contentTasks != null) {
            this.contentTasks.cancel();
        }
        if (this.coverTasks != null) {
            this.coverTasks.cancel();
        }
        setSelectionMode(SelectionMode.SINGLE);
        // Shows the now empty allItems so the list matches the cleared state.
        showItems(this.allItems);
        // The writer tab is dropped and the sort reset to the first shelf, as in updateGroupTabs.
        if (this.tabTitles.contains(writerLabel)) {
            this.tabTitles.remove(writerLabel);
            applySort(getShelfNames().get(0));
        }
    }

    protected void reloadItems() {
        // Only the shelf cache is dropped; the next getMatchingInfos reads the database again.
        this.matchingInfos = null;
    }

    public void clearVisibleItems() {
        this.allItems.clear();
        this.bookItems.clear();
        this.magazineItems.clear();
        this.newspaperItems.clear();
        this.writerItems.clear();
        this.audioItems.clear();
        this.downloadedItems.clear();
    }

    public void onTabSelected(String tab) {
        // The "all" tab is matched against tab_all_title, the others against their tab labels;
        // writer and other tabs leave the sort unchanged.
        if (tab.equalsIgnoreCase(FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.tab_all_title))) {
            setCurrentSort(allLabel);
        } else if (tab.equalsIgnoreCase(StringUtils.getString(getActivity(), ResourceIds.StringIds.tab_book))) {
            setCurrentSort(bookLabel);
        } else if (tab.equalsIgnoreCase(StringUtils.getString(getActivity(), ResourceIds.StringIds.tab_magazine))) {
            setCurrentSort(magazineLabel);
        } else if (tab.equalsIgnoreCase(StringUtils.getString(getActivity(), ResourceIds.StringIds.tab_newspaper))) {
            setCurrentSort(newspaperLabel);
        } else if (tab.equalsIgnoreCase(StringUtils.getString(getActivity(), ResourceIds.StringIds.tab_audio))) {
            setCurrentSort(audioLabel);
        }
    }

    @Override
    public void showItems(List<LibraryItem> items) {
        super.showItems(items);
    }

    protected List<UserMatchingLibraryInfo> getMatchingInfos() {
        // Returns the cached list when present; otherwise copies the database rows for the current
        // session's user, so a session with an account must exist.
        if (this.matchingInfos != null) {
            return this.matchingInfos;
        }
        this.matchingInfos = new ArrayList();
        this.matchingInfos.addAll(OrmUserLibraryDatabaseManager.getInstance(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserKey()).getUserLibraryMatchingInfos());
        return this.matchingInfos;
    }

    protected void removeTabMatchingInfos() {
        // The cache is refilled from the database first, then rows whose shelf name is a tab name
        // are deleted; deleted rows stay in the cached list until it is next reset.
        this.matchingInfos = new ArrayList();
        OrmUserLibraryDatabaseManager instance = OrmUserLibraryDatabaseManager.getInstance(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserKey());
        this.matchingInfos.addAll(instance.getUserLibraryMatchingInfos());
        for (UserMatchingLibraryInfo info : this.matchingInfos) {
            if (isTabName(info.getShelfName())) {
                info.deleteFromDatabase(getActivity(), SessionManager.getInstance().getSession().getAccount().getUserKey());
            }
        }
    }

    protected String getFirstTabName() {
        // The first enabled tab in the order book, magazine, newspaper, audio gives the name; with
        // none enabled the result is empty.
        if (FragmentTabs.hasBookTab) {
            return FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.first_tab_book);
        }
        if (FragmentTabs.hasMagazineTab) {
            return FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.first_tab_magazine);
        }
        if (FragmentTabs.hasNewspaperTab) {
            return FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.first_tab_newspaper);
        }
        return FragmentTabs.hasAudioTab ? FragmentTabs.instance.getResources().getString(ResourceIds.StringIds.first_tab_audio) : "";
    }

    protected void handleItemClick(final View view, final ListItem<LibraryItem> item, final int position, final FinishListener callback) {
        // Three cases: a different item stops the old row's spinner, a second tap on the loading
        // item cancels it, a tap on the idle active item goes ahead.
        final UserLibraryInfo info = (UserLibraryInfo) item.getEntry().getData();
        if (this.activeItem == null || this.activeItem != item) {
            if (!(this.activeItem == null || !this.activeItem.isLoading())) {
                this.activeItem.setLoading(false);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShelfListFragment.this.notifyItemChanged(ShelfListFragment.this.currentPosition);
                    }
                });
            }
            this.cancelled = false;
        } else if (this.activeItem.isLoading()) {
            this.activeItem.setLoading(false);
            notifyItemChanged(this.currentPosition);
            // When the download running now is this issue, a new reader for it with no listener is
            // inserted into DownloadManager.
            if (!(DownloadManager.getInstance().getCurrentItem() == null || !DownloadManager.getInstance().getCurrentItem().getIssue().getIssueCode().equals(info.getIssueCode()))) {
                DownloadManager.getInstance().insertItem(info.isEpubFormat() ? new BookOpener(UsageStorageManager.activity, info, null) : new PdfIssueReader(AppContext.getInstance().getUserManager().getConfig(), UsageStorageManager.activity, info, null, false), true);
            }
            // cancelActiveLoad nulls activeItem, so the next tap on this row takes the first
            // branch and starts again.
            cancelActiveLoad();
            this.cancelled = true;
            return;
        } else {
            this.cancelled = false;
        }
        // Any earlier load is cleared before starting; loadItem sets activeItem again.
        cancelActiveLoad();
        if (info.isMatureContent()) {
            // The warning dialog shows only while the user has it enabled; otherwise the item
            // opens straight away.
            if (MatureContent.isWarningEnabled(getActivity())) {
                final Resources resources = getResources();
                AlertDialogs.showConfirmDialog(getActivity(), true, resources.getString(ResourceIds.StringIds.mature_title), resources.getString(ResourceIds.StringIds.mature_title2), resources.getString(ResourceIds.StringIds.ok), resources.getString(ResourceIds.StringIds.cancel), new AlertDialogs.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean dontAskAgain) {
                        if (dontAskAgain) {
                            // Ticking don't-ask-again turns the warning off for later items as
                            // well as opening this one.
                            ShelfListFragment.setMatureContent(ShelfListFragment.this.getActivity());
                        }
                        ShelfListFragment.this.loadItem(view, item, position, callback);
                    }
                }, new AlertDialogs.DeclineListener() {
                    @Override
                    public void onDecline(boolean dontAskAgain) {
                        if (dontAskAgain) {
                            ShelfListFragment.setMatureContent(ShelfListFragment.this.getActivity());
                        }
                        // Declining turns the mature filter on and posts an event; the item is not
                        // opened.
                        MatureContent.setFilterEnabled(ShelfListFragment.this.getActivity(), true);
                        EventBus.getInstance().post(new AppEvent(AppEvent.MATURE_CONTENT_DECLINED, null));
                    }
                });
                return;
            }
            loadItem(view, item, position, callback);
        } else {
            loadItem(view, item, position, callback);
        }
    }

    protected static void setMatureContent(Context context) {
        // Turns off only the mature warning; the filter setting is not changed here.
        MatureContent.setWarningEnabled(context, false);
    }

    protected void loadItem(View view, ListItem<LibraryItem> item, int position, FinishListener callback) {
        // Active row, position and data are set before openIssue so downloadListener and
        // progressListener can find the row.
        this.activeItem = item;
        this.currentPosition = position;
        this.currentItem = (UserLibraryInfo) item.getEntry().getData();
        this.currentItem.setCurrentLibraryItemPos(position);
        this.currentItem.setProgressDownloadCoverListener(this.progressListener);
        // A row already showing loading is not redrawn again.
        if (!this.activeItem.isLoading()) {
            this.activeItem.setLoading(true);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShelfListFragment.this.notifyItemChanged(ShelfListFragment.this.currentPosition);
                }
            });
        }
        UserLibraryInfo userLibraryInfo = (UserLibraryInfo) item.getEntry().getData();
        // The AccessCheck lets openIssue ask, at any later point, whether the user has since
        // cancelled.
        UsageStorageManager.getInstance2().openIssue(new AccessCheck() {
            @Override
            public boolean isActive() {
                return !ShelfListFragment.this.cancelled;
            }
        }, userLibraryInfo, callback);
    }

    protected void checkAndLoad(final ListItem<LibraryItem> item, final int position) {
        final UserLibraryInfo info = (UserLibraryInfo) item.getEntry().getData();
        // confirmAndDelete decides whether the audio item may load; cancel and pause stop the
        // active row the same way, and proceed goes on to the mature check.
        UsageStorageManager.getInstance2().confirmAndDelete(info, new DownloadCallback() {
            @Override
            public void onCancel() {
                if (ShelfListFragment.this.activeItem != null && ShelfListFragment.this.activeItem.isLoading()) {
                    ShelfListFragment.this.activeItem.setLoading(false);
                    ShelfListFragment.this.notifyItemChanged(ShelfListFragment.this.currentPosition);
                    ShelfListFragment.this.cancelled = true;
                }
            }

            @Override
            public void onProceed() {
                if (!info.isMatureContent()) {
                    // Non-mature items go straight to selectItem; mature ones follow the same
                    // warning rules as handleItemClick.
                    ShelfListFragment.this.selectItem(item, position);
                } else if (MatureContent.isWarningEnabled(ShelfListFragment.this.getActivity())) {
                    final Resources resources = ShelfListFragment.this.getResources();
                    AlertDialogs.showConfirmDialog(ShelfListFragment.this.getActivity(), true, resources.getString(ResourceIds.StringIds.mature_title), resources.getString(ResourceIds.StringIds.mature_title2), resources.getString(ResourceIds.StringIds.ok), resources.getString(ResourceIds.StringIds.cancel), new AlertDialogs.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean dontAskAgain) {
                            if (dontAskAgain) {
                                ShelfListFragment.setMatureContent(ShelfListFragment.this.getActivity());
                            }
                            ShelfListFragment.this.selectItem(item, position);
                        }
                    }, new AlertDialogs.DeclineListener() {
                        @Override
                        public void onDecline(boolean dontAskAgain) {
                            if (dontAskAgain) {
                                ShelfListFragment.setMatureContent(ShelfListFragment.this.getActivity());
                            }
                            MatureContent.setFilterEnabled(ShelfListFragment.this.getActivity(), true);
                            EventBus.getInstance().post(new AppEvent(AppEvent.MATURE_CONTENT_DECLINED, null));
                        }
                    });
                } else {
                    ShelfListFragment.this.selectItem(item, position);
                }
            }

            @Override
            public void onPauseDownloads() {
                if (ShelfListFragment.this.activeItem != null && ShelfListFragment.this.activeItem.isLoading()) {
                    ShelfListFragment.this.activeItem.setLoading(false);
                    ShelfListFragment.this.notifyItemChanged(ShelfListFragment.this.currentPosition);
                    ShelfListFragment.this.cancelled = true;
                }
            }
        });
    }

    protected void selectItem(final ListItem<LibraryItem> item, final int position) {
        // Audio counterpart of handleItemClick: the same three tap cases, but a second tap on a
        // loading row only cancels, with no requeue.
        if (this.activeItem == null || this.activeItem != item) {
            if (!(this.activeItem == null || !this.activeItem.isLoading())) {
                this.activeItem.setLoading(false);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShelfListFragment.this.notifyItemChanged(ShelfListFragment.this.currentPosition);
                    }
                });
            }
            this.cancelled = false;
        } else if (this.activeItem.isLoading()) {
            this.activeItem.setLoading(false);
            notifyItemChanged(this.currentPosition);
            cancelActiveLoad();
            this.cancelled = true;
            return;
        } else {
            this.cancelled = false;
        }
        cancelActiveLoad();
        this.activeItem = item;
        this.currentPosition = position;
        // The row shows an indeterminate icon until requestAudioBook sets progress values.
        this.activeItem.setLoading(true);
        this.activeItem.setStatusIcon(ResourceIds.DrawableIds.download_btn_progress_indeterminate);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShelfListFragment.this.notifyItemChanged(position);
            }
        });
        requestAudioBook(item, position);
    }

    final void syncAudioChapters(final ListItem<LibraryItem> item, final List<ChapterRef> chapterRefs, final MediaResponse mediaResponse, final List<ChapterRef> mediaRefs, final ChapterSyncListener syncListener) {
        // The local user record for this audio book supplies the stored chapters to compare
        // against the server list.
        final ObAudioUserData data = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getUser().getUserId(), ((UserLibraryInfo) item.getEntry().getData()).getAudioBookID(), getActivity());
        final UserLibraryInfo info = (UserLibraryInfo) item.getEntry().getData();
        // The stored chapters are up to date when every server chapter exists locally with the same revision
        boolean upToDate = true;
        List<ObAudioChapterData> storedChapters = data.getChapters(getActivity());
        // With no stored chapters the book counts as up to date; updateChapters then creates them.
        if (storedChapters.size() != 0) {
            // A different chapter count marks it out of date without checking each chapter.
            if (chapterRefs.size() != storedChapters.size()) {
                upToDate = false;
            } else {
                // Example: server chapters 1, 2, 3 and stored 1, 2, 3 where chapter 2 has another
                // revision gives not up to date; a server chapter with no stored match also does.
                for (int i = 0; i < chapterRefs.size(); i++) {
                    ChapterRef chapterRef = chapterRefs.get(i);
                    boolean found = false;
                    for (ObAudioChapterData obAudioChapterData : storedChapters) {
                        if (obAudioChapterData.getChapter() == chapterRef.getChapter()) {
                            found = true;
                            if (obAudioChapterData.getRevision() != chapterRef.getRevision()) {
                                found = true;
                                upToDate = false;
                            }
                        }
                        // The inner search stops at the first stored chapter with the same number.
                        if (found || !upToDate) {
                            break;
                        }
                    }
                    if (!found) {
                        upToDate = false;
                        break;
                    }
                }
            }
        }
        if (upToDate) {
            // Runs on the caller's thread, which in requestAudioBook is a background thread.
            syncListener.onChaptersUnchanged();
        } else {
            // The dialog must be shown on the UI thread, since this method is called from a
            // background thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialogs.showMessageDialog(getActivity(), false, UsageStorageManager.activity.getString(ResourceIds.StringIds.audio_chapter_update), UsageStorageManager.activity.getString(ResourceIds.StringIds.audio_chapter_update_msg), UsageStorageManager.activity.getString(ResourceIds.StringIds.audio_chapter_update_button), "", true, false, new AlertDialogs.ActionListener() {
                        @Override
                        public void onAction() {
                            // Only chapters present both locally and on the server with a
                            // different revision lose their stored file and take the new revision;
                            // added or removed chapters are handled by the caller in
                            // onChaptersUpdated.
                            for (ObAudioChapterData obAudioChapterData : data.getChapters(ShelfListFragment.this.getActivity())) {
                                for (ChapterRef chapterRef : chapterRefs) {
                                    if (obAudioChapterData.getChapter() == chapterRef.getChapter() && obAudioChapterData.getRevision() != chapterRef.getRevision()) {
                                        UsageStorageManager.getInstance2().deleteTarget(new UsageItemAudioChapterInfoAdapter(obAudioChapterData), false);
                                        obAudioChapterData.updateToNewRevision(ShelfListFragment.this.getActivity());
                                    }
                                }
                            }
                            // The book is marked revision-updated before the listener continues
                            // the load.
                            UsageStorageManager.getInstance2().markRevisionUpdated(info, ShelfListFragment.this.getActivity());
                            syncListener.onChaptersUpdated();
                        }
                    }, null);
                }
            });
        }
    }

    private void requestAudioBook(final ListItem<LibraryItem> item, final int position) {
        // Each request is stored in pendingRequest so that cancelActiveLoad can act on the one
        // still outstanding and then drop it.
        SpiceRequest mediaRequest = this.pendingRequest = this.dataRequester.requestMediaList(SessionManager.getInstance().getSession().getAccount().getUser(), ((UserLibraryInfo) item.getEntry().getData()).getAudioBookID(), 2);
        getSpiceManager().execute(mediaRequest, new RequestListener<AudioResponse>() {
            @Override
            public void onRequestSuccess(AudioResponse response) {
                onAudioInfoLoaded(response);
            }

            // Clears cancelled so the next tap starts fresh, and returns the row to no icon and
            // zero progress.
            final void resetLoading() {
                ShelfListFragment.this.cancelled = false;
                item.setLoading(false);
                item.setStatusIcon(-1);
                item.setProgress(0);
                ShelfListFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShelfListFragment.this.notifyItemChanged(position);
                    }
                });
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // A request that fails after the user cancelled only resets the row.
                if (ShelfListFragment.this.cancelled) {
                    resetLoading();
                    return;
                }
                UserLibraryInfo info = (UserLibraryInfo) item.getEntry().getData();
                ShelfListFragment.this.audioPlayer = new AudioPlayer(ShelfListFragment.this.getActivity(), info);
                // Offline data is played only if this row is still the active one; otherwise the
                // invalid-license dialog is shown.
                if (ShelfListFragment.this.audioPlayer.hasOfflineData() && item == ShelfListFragment.this.activeItem) {
                    ShelfListFragment.this.audioPlayer.start();
                    Intent intent = new Intent(ShelfListFragment.this.getActivity(), PlaybackActivity.class);
                    ShelfListFragment.this.getActivity().startActivity(intent);
                    ShelfListFragment.this.activeItem.setStatusIcon(ResourceIds.DrawableIds.ic_play);
                } else {
                    AlertDialogs.showMessageDialog(ShelfListFragment.this.getActivity(), false, UsageStorageManager.activity.getString(ResourceIds.StringIds.dialog_title_audio_license_invalid), UsageStorageManager.activity.getString(ResourceIds.StringIds.dialog_text_audio_license_invalid), UsageStorageManager.activity.getString(ResourceIds.StringIds.dialog_ok), "", true, false, new AlertDialogs.ActionListener() {
                        @Override
                        public void onAction() {
                        }
                    }, null);
                }
                // The reset is posted so it runs after this callback returns, once the player or
                // dialog has started.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        resetLoading();
                    }
                });
            }

            public void onAudioInfoLoaded(final AudioResponse response) {
                // Each step checks cancelled, so a cancel between requests ends the chain at the
                // next response.
                if (ShelfListFragment.this.cancelled) {
                    resetLoading();
                    return;
                }
                // Progress goes to 50 after the media list and 100 after the chapter list.
                item.setProgress(50);
                final List<ChapterRef> chapterRefs = response.getData().getChapterRefs();
                SpiceRequest chapterRequest = ShelfListFragment.this.dataRequester.requestChapterList(SessionManager.getInstance().getSession().getAccount().getUser(), ((UserLibraryInfo) item.getEntry().getData()).getAudioBookID(), 2);
                // Storing the chapter request lets cancelActiveLoad cancel this second step.
                ShelfListFragment.this.pendingRequest = chapterRequest;
                ShelfListFragment.this.getSpiceManager().execute(chapterRequest, new RequestListener<MediaResponse>() {
                    @Override
                    public void onRequestSuccess(MediaResponse mediaResponse) {
                        onChapterInfoLoaded(mediaResponse);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        resetLoading();
                    }

                    public void onChapterInfoLoaded(final MediaResponse mediaResponse) {
                        if (ShelfListFragment.this.cancelled) {
                            resetLoading();
                            return;
                        }
                        item.setProgress(100);
                        // Chapter database work runs on a background-priority thread, off the UI
                        // thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                // refs and chapterRefs are read from the same response, so both
                                // hold the same chapter list.
                                final List<ChapterRef> refs = response.getData().getChapterRefs();
                                final ObAudioUserData data = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getUser().getUserId(), ((UserLibraryInfo) item.getEntry().getData()).getAudioBookID(), ShelfListFragment.this.getActivity());
                                final List<ObAudioChapterData> chapters = data.getChapters(ShelfListFragment.this.getActivity());
                                // An empty chapter list ends the load with a short message.
                                if (refs.size() <= 0) {
                                    resetLoading();
                                    ShelfListFragment.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ShelfListFragment.this.getActivity(), "No media not found, Please contact support", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                                // onChaptersUnchanged runs on this thread; onChaptersUpdated runs
                                // from the dialog on the UI thread and so starts its own
                                // background thread.
                                syncAudioChapters(item, chapterRefs, mediaResponse, refs, new ChapterSyncListener() {
                                    @Override
                                    public void onChaptersUpdated() {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                                // Stored chapters are read again, since the dialog
                                                // action may have changed revisions.
                                                List<ObAudioChapterData> chapterList = data.getChapters(ShelfListFragment.this.getActivity());
                                                List<ChapterInfo> infoList = mediaResponse.getData().getChapterInfos();
                                                // Add chapters that are missing locally
                                                for (int i = 0; i < infoList.size(); i++) {
                                                    ChapterInfo chapterInfo = infoList.get(i);
                                                    boolean found = false;
                                                    for (ObAudioChapterData chapterData : chapterList) {
                                                        if (chapterData.getChapter() == chapterInfo.getChapter()) {
                                                            found = true;
                                                        }
                                                        if (found) {
                                                            break;
                                                        }
                                                    }
                                                    if (!found) {
                                                        chapterList.add(i, new ObAudioChapterData(data, refs.get(i), infoList.get(i)));
                                                        chapterList.get(i).save(ShelfListFragment.this.getActivity());
                                                    }
                                                }
                                                // Drop local chapters the server no longer lists
                                                if (chapterList.size() > infoList.size()) {
                                                    for (int i = 0; i < chapterList.size(); i++) {
                                                        if (i >= infoList.size() || infoList.get(i).getChapter() != chapterList.get(i).getChapter()) {
                                                            UsageStorageManager.getInstance2().deleteTarget(new UsageItemAudioChapterInfoAdapter(chapterList.get(i)), false);
                                                            chapterList.get(i).delete(ShelfListFragment.this.getActivity());
                                                            chapterList.remove(i);
                                                            i--;
                                                        }
                                                    }
                                                }
                                                // Server data is written into the synced chapters
                                                // before playback reads them.
                                                updateChapters(item, mediaResponse, chapterList, refs);
                                                // Playback starts only if the user has not moved to
                                                // another row meanwhile.
                                                if (item == ShelfListFragment.this.activeItem) {
                                                    ShelfListFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            startPlayback(item, response, mediaResponse);
                                                            ShelfListFragment.this.activeItem.setStatusIcon(ResourceIds.DrawableIds.ic_play);
                                                            item.setLoading(false);
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onChaptersUnchanged() {
                                        // Uses the chapters read before the sync; if none existed,
                                        // updateChapters creates them here.
                                        updateChapters(item, mediaResponse, chapters, refs);
                                        if (item == ShelfListFragment.this.activeItem) {
                                            ShelfListFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startPlayback(item, response, mediaResponse);
                                                    item.setStatusIcon(ResourceIds.DrawableIds.ic_play);
                                                }
                                            });
                                        }
                                        // Loading is cleared even when another row is now active.
                                        item.setLoading(false);
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
        });
    }

    /**
     * Plays the loaded chapters and opens the player screen; a finished playback comes back
     * through playbackListener.
     */
    private void startPlayback(ListItem<LibraryItem> item, AudioResponse response, MediaResponse mediaResponse) {
        // The audioPlayer field is replaced, so a player from an earlier offline attempt is no
        // longer referenced here.
        audioPlayer = new AudioPlayer(((UserLibraryInfo) item.getEntry().getData()).getAudioRetrieveLibraryInfo(), response.getData().getChapterRefs(), mediaResponse.getData().getChapterInfos());
        new AudioController(getActivity(), audioPlayer, playbackListener);
        audioPlayer.start();
        Intent intent = new Intent(getActivity(), PlaybackActivity.class);
        startActivityForResult(intent, 100);
    }

    private void updateChapters(ListItem<LibraryItem> item, MediaResponse mediaResponse, List<ObAudioChapterData> chapters, List<ChapterRef> chapterRefs) {
        List<ChapterInfo> chapterInfos = mediaResponse.getData().getChapterInfos();
        int count;
        int refIndex;
        if (chapters.size() <= 0) {
            // With nothing stored, one chapter is created and saved for each server entry, pairing
            // chapterRefs and chapterInfos by index.
            ObAudioUserData userData = ObAudioUserData.find(SessionManager.getInstance().getSession().getAccount().getUser().getUserId(), ((UserLibraryInfo) item.getEntry().getData()).getAudioBookID(), getActivity());
            List<ObAudioChapterData> newChapters = new ArrayList();
            for (refIndex = 0; refIndex < chapterRefs.size(); refIndex++) {
                newChapters.add(new ObAudioChapterData(userData, chapterRefs.get(refIndex), chapterInfos.get(refIndex)));
                newChapters.get(refIndex).save(getActivity());
            }
        } else {
            // Only as many chapters as both lists hold are updated, e.g. 5 stored against 3 from
            // the server updates 3.
            count = chapters.size() < chapterRefs.size() ? chapters.size() : chapterRefs.size();
            refIndex = 0;
            for (int chapterIndex = 0; chapterIndex < count; chapterIndex++) {
                // Find the server entry for this chapter, wrapping around the list
                while (chapters.get(chapterIndex).getChapter() != chapterRefs.get(refIndex).getChapter()) {
                    refIndex = (refIndex + 1) % chapterRefs.size();
                }
                chapters.get(chapterIndex).update(chapterRefs.get(refIndex), chapterInfos.get(refIndex), getActivity());
                chapters.get(chapterIndex).save(getActivity());
            }
        }
    }

    protected void cancelActiveLoad() {
        // Resets the row's loading, progress, secondary progress and icon, then drops it as
        // active; the row is not redrawn here, so callers redraw it.
        if (this.activeItem != null) {
            this.activeItem.setLoading(false);
            this.activeItem.setProgress(0);
            this.activeItem.setSecondaryProgress(0);
            this.activeItem.setStatusIcon(-1);
            this.activeItem = null;
        }
        // Cancels the outstanding audio request, so its listeners see the cancel as a failure or
        // never run.
        if (this.pendingRequest != null) {
            getSpiceManager().cancel(this.pendingRequest);
            this.pendingRequest = null;
        }
        // Clears every queued download task, not only the active item's.
        TaskQueue.getInstance().clear();
    }

    /**
     * Subclasses decide which entries can be downloaded, how search text matches, what title is
     * shown, and how group data loads for the names collected in updateGroupTabs.
     */
    public abstract boolean isDownloadable(LibraryItem listEntry);

    public abstract boolean matchesFilter(LibraryItem listEntry, String str);

    public abstract String getItemTitle(LibraryItem listEntry);

    protected abstract void loadGroups(List<String> list);

    protected void clearCompleteMaps() {
        this.completedIssues.clear();
        this.completedMagazineIssues.clear();
        // Stores are set to null so the next restore or save fetches them again from the user
        // manager.
        this.issueStore = null;
        this.magazineIssueStore = null;
    }

    protected Map<String, UserLibraryInfo> pushScrollPosition(int newMode) {
        // Mode 1 returns completedMagazineIssues, mode 0 completedIssues, and any other value
        // completedMagazineIssues.
        return newMode == 1 ? this.completedMagazineIssues : newMode == 0 ? this.completedIssues : this.completedMagazineIssues;
    }

    protected void updateCompleteState(UserLibraryInfo issue, boolean complete) {
        // Type 1 goes to the magazine map and store, type 0 to the book map and store; any other
        // type changes neither the flag nor a store.
        if (issue.getMagazineIssueType() == 1) {
            issue.setComplete(complete);
            if (complete) {
                this.completedMagazineIssues.put(issue.getIssueCode(), issue);
            } else {
                this.completedMagazineIssues.remove(issue.getIssueCode());
            }
            // The whole map is written back to the store on every change.
            saveMagazineCompletes();
        } else if (issue.getMagazineIssueType() == 0) {
            issue.setComplete(complete);
            if (complete) {
                this.completedIssues.put(issue.getIssueCode(), issue);
            } else {
                this.completedIssues.remove(issue.getIssueCode());
            }
            saveBookCompletes();
        }
    }

    protected void restoreMagazineCompletes(List<UserLibraryInfo> issueInfos) {
        // The map is cleared even when no store is available, leaving nothing complete.
        if (this.magazineIssueStore == null) {
            this.magazineIssueStore = AppContext.getInstance().getUserManager().getIssueCodeStore(1);
        }
        this.completedMagazineIssues.clear();
        if (this.magazineIssueStore != null) {
            // Each stored code is matched against the infos ignoring case; the stored code, not
            // the info's own, becomes the key, and null infos are skipped.
            for (String code : (List<String>) (List) this.magazineIssueStore.getPreference().get()) {
                for (UserLibraryInfo info : issueInfos) {
                    if (info != null && info.getIssueCode().equalsIgnoreCase(code)) {
                        info.setComplete(true);
                        this.completedMagazineIssues.put(code, info);
                    }
                }
            }
        }
    }

    protected void saveMagazineCompletes() {
        if (this.magazineIssueStore == null) {
            this.magazineIssueStore = AppContext.getInstance().getUserManager().getIssueCodeStore(1);
        }
        if (this.magazineIssueStore != null) {
            // The store's list is cleared and refilled in place from the map's values, in HashMap
            // order, and then saved.
            List<String> codes = (List) this.magazineIssueStore.getPreference().get();
            codes.clear();
            for (UserLibraryInfo info : this.completedMagazineIssues.values()) {
                codes.add(info.getIssueCode());
            }
            this.magazineIssueStore.save();
        }
    }

    protected void restoreBookCompletes(List<UserLibraryInfo> issueInfos) {
        if (this.issueStore == null) {
            this.issueStore = AppContext.getInstance().getUserManager().getIssueCodeStore(0);
        }
        // Book counterpart of restoreMagazineCompletes, using store 0 and completedIssues; stored
        // codes with no matching info are left out of the map.
        this.completedIssues.clear();
        if (this.issueStore != null) {
            for (String code : (List<String>) (List) this.issueStore.getPreference().get()) {
                for (UserLibraryInfo info : issueInfos) {
                    if (info != null && info.getIssueCode().equalsIgnoreCase(code)) {
                        info.setComplete(true);
                        this.completedIssues.put(code, info);
                    }
                }
            }
        }
    }

    protected void saveBookCompletes() {
        if (this.issueStore == null) {
            this.issueStore = AppContext.getInstance().getUserManager().getIssueCodeStore(0);
        }
        if (this.issueStore != null) {
            // Book counterpart of saveMagazineCompletes, rewriting store 0's code list from
            // completedIssues.
            List<String> codes = (List) this.issueStore.getPreference().get();
            codes.clear();
            for (UserLibraryInfo info : this.completedIssues.values()) {
                codes.add(info.getIssueCode());
            }
            this.issueStore.save();
        }
    }
}
