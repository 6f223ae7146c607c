/*
 * Tests LibraryShelfFragment and MyShelfTab (the reading list and the restore shelf) on a bare
 * FragmentActivity against a back end started by a SpiceTestSupport helper. The account's data is
 * read as library 101 on the back end and database 101 locally. setUp wires the static
 * DialogManager to a proxy TabNavigationListener that records called method names in tabCalls, and
 * StorageManager to no-op callbacks. show commits a fragment at once, rows lays the RecyclerView
 * out tall enough to attach every row, and waitForTitles waits for a row count with loading hidden
 * and background work over. Dialog helpers drive alerts and popups, and serverShelves reads custom
 * shelves back from the server.
 */
package melnevex.libv3.ui.base.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import melnevex.lib.R;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.reader.PdfReaderActivity;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.audio.player.PlaybackActivity;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryListInfos;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.lib.v3.util.IssuePaths;
import melnevex.lib.v3.util.StorageCleaner;
import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.base.AppScreen;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.base.tab.TabNavigationListener;
import melnevex.standin.BackendStandIn;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryShelfFragmentTest {

    /**
     * Replaced in signingInThroughTheDrawerOpensTheLibraryWithHerItems, so tearDown stops
     * whichever back end is current.
     */
    private BackendStandIn backend;
    private FragmentActivity activity;
    /**
     * Names of TabNavigationListener methods called through the proxy, in call order and with
     * repeats kept. Each test instance gets a fresh list.
     */
    private final List<String> tabCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = SpiceTestSupport.startBackendAsAlice();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentTabs.instance = activity;
        FragmentTabs.hasBookTab = FragmentTabs.hasMagazineTab = FragmentTabs.hasNewspaperTab = FragmentTabs.hasAudioTab = true;
        // The proxy answers every TabNavigationListener call by recording the method name and
        // returning null. That is valid for void or object returns, but a method returning a
        // primitive would make the proxy throw NullPointerException.
        DialogManager.getInstance().init(activity, (TabNavigationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TabNavigationListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        tabCalls.add(method.getName());
                        return null;
                    }
                }));
        // The callbacks do nothing; deletions are checked through the back end and the shelves,
        // not through these.
        StorageManager.init(activity, new StorageCleaner.DeleteCallback() {
            @Override
            public void onLibraryChanged() {
            }

            @Override
            public void onItemDeleted(UsageItemTarget target) {
            }
        });
    }

    @After
    public void tearDown() {
        backend.stop();
        SpiceTestSupport.signOut();
    }

    /**
     * commitNow makes the fragment's view available on return. A second show adds another fragment
     * to the same container without removing the first.
     */
    private <F extends Fragment> F show(F fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private List<View> rows(Fragment fragment) {
        // Measuring at exactly 480 × 8000 makes the RecyclerView attach every row that fits in
        // 8000 px. Only attached children are returned, so a longer list would be cut short. The
        // layout is redone on every call, so the rows match the adapter's current state.
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> titles(Fragment fragment) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(fragment)) {
            titles.add(((TextView) row.findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first row with the title in layout order. Where two rows share a title, as
     * Harbour does once B1004 is paid, only the first is found.
     */
    private View row(Fragment fragment, String title) {
        for (View row : rows(fragment)) {
            if (((TextView) row.findViewById(R.id.item_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        // The error lists the titles shown, which helps when a name is missing.
        throw new AssertionError(title + " not listed in " + titles(fragment));
    }

    /** Waits until the list shows count rows with no loading shown, and the loads in the background are over. */
    private void waitForTitles(final Fragment fragment, final int count) throws Exception {
        // The progress bar check keeps a stale list with the right count, shown while a reload is
        // still running, from passing. waitForQuiet also waits for background loads to finish.
        SpiceTestSupport.waitForQuiet(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles(fragment).size() == count
                        && fragment.getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE;
            }
        });
    }

    private void confirm() {
        // The alert may be posted rather than shown at once, so the looper is idled before the
        // latest dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void sortByTitle(LibraryShelfFragment shelf) throws Exception {
        shelf.getView().findViewById(R.id.sort_container).performClick();
        // Position 2 of the sort dialog is the entry that titleSortOrdersTheItemsByName shows
        // sorts by title, with T as the initial.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        waitForTitles(shelf, 4);
    }

    private String subtitle(View row) {
        return ((TextView) row.findViewById(R.id.item_subtitle)).getText().toString();
    }

    @Test
    public void shelfOfUserAListsHerItemsFromTheServerLastBoughtFirst() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        // Four items, with the newest purchase first.
        waitForTitles(shelf, 4);
        assertEquals(Arrays.asList("The Quiet Harbour (Audio)", "Morning Ledger 10 June 2015", "Garden Monthly June 2015", "Harbour"),
                titles(shelf));
    }

    @Test
    public void titleSortOrdersTheItemsByName() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        sortByTitle(shelf);
        List<String> titles = titles(shelf);
        List<String> sorted = new ArrayList<>(titles);
        // Sorting a copy case-insensitively and comparing it with the shown order checks that the
        // shelf sorts by name, ignoring case.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, titles);
        assertEquals("T", ((TextView) shelf.getView().findViewById(R.id.sort_initial)).getText().toString());
    }

    @Test
    public void underTitleSortASeriesOpensAsAGroupAndGoesBack() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        sortByTitle(shelf);
        View back = shelf.getView().findViewById(R.id.back_button);
        // Under title sort the Harbour series is one row whose subtitle counts its items.
        assertEquals("1 item", subtitle(row(shelf, "Harbour")));
        row(shelf, "Harbour").performClick();
        waitForTitles(shelf, 1);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Marking B1004 paid on the back end and refreshing brings the open group to 2, so B1004
        // belongs to that series.
        backend.setPaid(101, "B1004");
        pullToRefresh(shelf);
        waitForTitles(shelf, 2);
        // Back returns to the four top-level rows, with the new item folded into its group, and
        // hides the back button.
        back.performClick();
        waitForTitles(shelf, 4);
        assertEquals(View.GONE, back.getVisibility());
    }

    private String openedActivity(LibraryShelfFragment shelf, String title) throws Exception {
        row(shelf, title).performClick();
        return startedActivity();
    }

    private String startedActivity() throws Exception {
        return startedIntent().getComponent().getClassName();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls see successive
     * starts. The one-element array carries the intent out of the callable.
     */
    private Intent startedIntent() throws Exception {
        final Intent[] started = new Intent[1];
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void openingABookAMagazineOrAnAudioBookStartsItsReaderOrPlayer() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        // Each row's type picks its reader: EPUB for the book, PDF for the magazine issue and
        // playback for the audio book, asserted in start order.
        assertEquals(EPUBActivity.class.getName(), openedActivity(shelf, "Harbour"));
        assertEquals(PdfReaderActivity.class.getName(), openedActivity(shelf, "Garden Monthly June 2015"));
        assertEquals(PlaybackActivity.class.getName(), openedActivity(shelf, "The Quiet Harbour (Audio)"));
    }

    @Test
    public void anAudioBookTappedAfterABooksLoadWasCancelledPlaysAtOnceAndLeavesTheMainThreadsPriority() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // holdNext makes the back end count down arrived when the request for B1001's EPUB archive
        // comes in. It holds the answer until release is counted down.
        backend.holdNext("/files/epub/B1001.zip", arrived, release);
        row(shelf, "Harbour").performClick();
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        // The same row is tapped again while its download is still held.
        row(shelf, "Harbour").performClick();
        try {
            // The audio book must open while the book download is still held. release runs in
            // finally so the back end thread is never left waiting, even when the assertion fails.
            assertEquals(PlaybackActivity.class.getName(), openedActivity(shelf, "The Quiet Harbour (Audio)"));
        } finally {
            release.countDown();
        }
        // The priority read for thread id 0 must be back at 0 after the opening work.
        assertEquals(0, android.os.Process.getThreadPriority(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readingABookAndAnIssueAndPlayingAnAudioBookPutsThemOnTheReadingList() throws Exception {
        // Every media source lasts 3000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        for (String title : Arrays.asList("Harbour", "Garden Monthly June 2015", "The Quiet Harbour (Audio)")) {
            row(shelf, title).performClick();
            Intent reader = startedIntent();
            // Each started intent is built into its real activity with setup(), so the reader runs
            // its own create, start and resume as if it had been opened.
            Activity opened = Robolectric.buildActivity((Class<Activity>) Class.forName(reader.getComponent().getClassName()), reader).setup().get();
            if (opened instanceof PlaybackActivity) {
                // For the player, play is tapped. The service it starts is then created from the
                // captured intent and given a start command with flags 0 and start id 1.
                opened.findViewById(ResourceIds.ViewIds.playback_play).performClick();
                Robolectric.buildService(MusicService.class, shadowOf(opened).getNextStartedService()).create().startCommand(0, 1);
            }
        }
        // Destroying the service ends playback; the pull that follows syncs the library before the
        // reading list is read.
        MusicService.getInstance().onDestroy();
        pullToRefresh(shelf);
        waitForTitles(shelf, 4);
        MyShelfTab reading = show(new MyShelfTab());
        waitForTitles(reading, 3);
        // Compared as sets because this test does not check the reading list's order.
        assertEquals(new HashSet<>(Arrays.asList("Harbour", "Garden Monthly June 2015", "The Quiet Harbour (Audio)")), new HashSet<>(titles(reading)));
    }

    @Test
    public void layoutToggleSwitchesBetweenGridAndList() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        RecyclerView list = (RecyclerView) shelf.getView().findViewById(R.id.recycler_view);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // The toggle swaps the layout manager at once. The wait then lets the rows rebind under
        // the new layout before the second toggle.
        shelf.getView().findViewById(R.id.layout_toggle).performClick();
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        waitForTitles(shelf, 4);
        shelf.getView().findViewById(R.id.layout_toggle).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void emptyReadingListShowsItsBar() throws Exception {
        MyShelfTab reading = show(new MyShelfTab());
        // Idling runs the posted load. With nothing read yet, the empty bar shows the reading
        // list's title and there are no rows.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup empty = (ViewGroup) reading.getView().findViewById(R.id.empty_container);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("My reading", ((TextView) empty.findViewById(R.id.action_title)).getText().toString());
        assertTrue(titles(reading).isEmpty());
    }

    @Test
    public void removedItemIsGoneOnTheServerAndComesBackThroughRestore() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        shelf.getView().findViewById(R.id.select_button).performClick();
        row(shelf, "Harbour").performClick();
        ViewGroup actions = (ViewGroup) shelf.getView().findViewById(R.id.tag_container);
        // In select mode with Harbour selected, the first action chip is Remove.
        assertEquals("Remove", ((TextView) actions.getChildAt(0)).getText().toString());
        actions.getChildAt(0).performClick();
        confirm();
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The back end's value for a code is true once the item is removed; the restore
                // below waits for it to turn false again.
                return backend.library(101).get("B1001");
            }
        });
        waitForTitles(shelf, 3);

        // The restore shelf lists the two removed items, B1001 and B1004, the pair whose values
        // the next wait checks on the back end.
        MyShelfTab restore = show(new MyShelfTab(null, MyShelfTab.ShelfMode.RESTORE, activity));
        waitForTitles(restore, 2);
        restore.getView().findViewById(R.id.select_all).performClick();
        TextView count = (TextView) restore.getView().findViewById(R.id.selection_count);
        // Tapping the selection count restores all selected items, after a confirmation.
        count.performClick();
        confirm();
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !backend.library(101).get("B1001") && !backend.library(101).get("B1004");
            }
        });
        waitForTitles(restore, 0);
        // Restoring calls refreshLibrary on the tab listener, which shows in the proxy's record.
        assertTrue(tabCalls.contains("refreshLibrary"));
    }

    @Test
    public void theRestoreIntroductionHintsAfterEitherAnswerAndStopsOnlyOnDontShowAgain() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        // Each pair is a title to remove and the answer to give the restore introduction that
        // follows the removal.
        String[][] removals = {{"Harbour", "OK"}, {"Garden Monthly June 2015", "Don't show again"}};
        for (String[] removal : removals) {
            act(shelf, removal[0], "Remove");
            confirm();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
            // OK is the negative button and Don't show again the positive one; the text check
            // below confirms the mapping.
            TextView answer = intro.getButton(removal[1].equals("OK") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
            assertEquals(removal[1], answer.getText().toString());
            // Clearing toasts first means the hint checked below comes from this answer.
            ShadowToast.reset();
            answer.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(ResourceIds.StringIds.restoreHint), ShadowToast.getTextOfLatestToast());
            // Either answer lets the removal through: 4 rows become 3, then 2.
            waitForTitles(shelf, removal[1].equals("OK") ? 3 : 2);
        }
        // Only Don't show again clears isShowIntroduceRestore; the second removal still got the
        // introduction after the first answer was OK.
        assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("isShowIntroduceRestore", true));
    }

    @Test
    public void removingEveryItemShowsTheEmptyBarWhenTheLibraryPullEndsLast() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        shelf.getView().findViewById(R.id.select_button).performClick();
        // Every row is selected, and then the first action, Remove, is tapped.
        shelf.getView().findViewById(R.id.select_all).performClick();
        ((ViewGroup) shelf.getView().findViewById(R.id.tag_container)).getChildAt(0).performClick();
        CountDownLatch pulled = new CountDownLatch(1);
        CountDownLatch collected = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The next library pull is held once it reaches the back end.
        backend.holdNext("/api/library", pulled, release);
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
        // Answering the restore introduction with OK lets the removal go on to pull the library.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(pulled.await(20, TimeUnit.SECONDS));
        // The custom shelves, asked for after the pull, are held until the pull's reload is over.
        CountDownLatch releaseCollections = new CountDownLatch(1);
        // The collections request is held before the pull is released, so the empty state has to
        // show while collections are still pending.
        backend.holdNext("/api/library/collections", collected, releaseCollections);
        release.countDown();
        assertTrue(collected.await(20, TimeUnit.SECONDS));
        final View empty = shelf.getView().findViewById(R.id.empty_container);
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        // With everything removed, no rows are shown while the collections are still held.
        assertTrue(titles(shelf).isEmpty());
        releaseCollections.countDown();
        // Releasing the collections must not bring rows back or hide the empty bar.
        waitForTitles(shelf, 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(ResourceIds.StringIds.emptyShelfMessage),
                ((TextView) empty.findViewById(R.id.action_title)).getText().toString());
    }

    @Test
    public void aShelfWithAnEmptyNameIsRefusedAndANamedOneReachesTheServer() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        // The names before any change, kept to show that the refused name added nothing.
        List<String> shelves = shelf.getShelfNames();
        // The same one-second idle that dropdown uses comes before the filter tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shelf.getView().findViewById(R.id.filter_button).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.popup_manage).performClick();
        // The manage dialog's positive button opens the name input.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(input).getView();
        // Blank names are refused: two spaces get the required-field error, the input stays open
        // and the shelf list is unchanged.
        name.setText("  ");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("This field is required", String.valueOf(name.getError()));
        assertTrue(input.isShowing());
        assertEquals(shelves, shelf.getShelfNames());

        name.setText("Holiday");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(input.isShowing());
        // A valid name closes the input and shows in the local list at once. The server gets it
        // later, as Holiday:null in serverShelves' name:key form, an entry with no item key.
        assertTrue(shelf.getShelfNames().toString(), shelf.getShelfNames().contains("Holiday"));
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverShelves().contains("Holiday:null");
            }
        });
    }

    /** The pull's gesture ends in the spinner's animation, which Robolectric does not run; its end hands on to this listener. */
    private void pullToRefresh(Fragment fragment) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly.
        // This depends on that field name and fails with NoSuchFieldException if it differs.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(R.id.swipe_refresh))).onRefresh();
    }

    /** Clicks the entry of the latest list dialog (sort, copy to, move to). */
    private void choose(String name) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their String.valueOf text. The first match is clicked, and if
            // none matches an AssertionError names the entry.
            if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name);
    }

    private View dropdown(LibraryShelfFragment shelf) {
        // One second of main-looper time runs before the filter button is tapped, and then the
        // newest popup window's content is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shelf.getView().findViewById(R.id.filter_button).performClick();
        return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void pick(LibraryShelfFragment shelf, String name) {
        ListView list = (ListView) dropdown(shelf).findViewById(R.id.popup_list);
        // The popup position is taken from getShelfNames, so this relies on the popup listing
        // shelves in that order.
        list.performItemClick(null, shelf.getShelfNames().indexOf(name), 0);
    }

    private void enter(String name) {
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(name);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Selects the row in multi-select mode and clicks the action. */
    private void act(Fragment fragment, String title, String action) {
        // Enters select mode and selects one row. Every action chip whose text matches is clicked,
        // not just the first, and then posted work is run.
        fragment.getView().findViewById(R.id.select_button).performClick();
        row(fragment, title).performClick();
        ViewGroup actions = (ViewGroup) fragment.getView().findViewById(R.id.tag_container);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (((TextView) actions.getChildAt(i)).getText().toString().equals(action)) {
                actions.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForServerShelves(final String... shelves) throws Exception {
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // An exact, ordered match on the name:key entries.
                return serverShelves().equals(Arrays.asList(shelves));
            }
        });
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void signingInThroughTheDrawerOpensTheLibraryWithHerItems() throws Exception {
        // The back end from setUp is replaced by one that AppScreen starts with no user, and the
        // whole app is launched signed out.
        backend.stop();
        backend = AppScreen.startBackend(null);
        Activity screen = AppScreen.launch(null);
        // Sign-in goes through the drawer's Menu and Login entries and then the login dialog's
        // fields.
        AppScreen.click(screen, "Menu");
        AppScreen.click(screen, "Login");
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(ResourceIds.ViewIds.login_email)).setText("alice@example.com");
        ((EditText) login.findViewById(ResourceIds.ViewIds.login_password)).setText("alice-pass");
        login.findViewById(ResourceIds.ViewIds.login_button).performClick();
        // settle lets the sign-in and the library load finish before the screen's text is read.
        AppScreen.settle();
        String text = AppScreen.text(screen);
        assertTrue(text, text.contains("My Library") && text.contains("Garden Monthly June 2015") && text.contains("The Quiet Harbour (Audio)"));
    }

    @Test
    public void pullToRefreshShowsAnItemBoughtMeanwhile() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        // B1002 is marked paid after the shelf has loaded, so only a pull can show it, as the
        // newest item at the top.
        backend.setPaid(101, "B1002");
        pullToRefresh(shelf);
        waitForTitles(shelf, 5);
        assertEquals("Roads of Salt", titles(shelf).get(0));
    }

    @Test
    public void dateSortPutsTheNewestIssueFirstAndAMatureBookAsksBeforeItOpens() throws Exception {
        // Marked paid before the shelf is shown, so the first load already has five items, two of
        // them titled Harbour.
        backend.setPaid(101, "B1004");
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 5);
        shelf.getView().findViewById(R.id.sort_container).performClick();
        choose("Date");
        assertEquals(Arrays.asList("Morning Ledger 10 June 2015", "The Quiet Harbour (Audio)", "Garden Monthly June 2015", "Harbour", "Harbour"),
                titles(shelf));
        // Row 4, the last under date sort, is a Harbour row that asks for mature content consent
        // before it opens.
        rows(shelf).get(4).performClick();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mature content", shadowOf(consent).getTitle().toString());
        // Declining starts nothing, even after a second of looper time.
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        rows(shelf).get(4).performClick();
        // Accepting opens the book in the EPUB reader.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(EPUBActivity.class.getName(), startedActivity());
    }

    @Test
    public void readIssuesLeadTheRecentSortAndTheReadingListWhereOneIsRemoved() throws Exception {
        // the codes of opened issues wait in the default preferences until the library sync marks them read
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("M2001", true).putBoolean("N3001", true).commit();
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        shelf.getView().findViewById(R.id.sort_container).performClick();
        choose("Recent");
        // The two issues marked in the preferences lead under Recent; comparing sets leaves their
        // order between each other open.
        assertEquals(new HashSet<>(Arrays.asList("Morning Ledger 10 June 2015", "Garden Monthly June 2015")), new HashSet<>(titles(shelf).subList(0, 2)));

        MyShelfTab reading = show(new MyShelfTab());
        waitForTitles(reading, 2);
        // Removing from the reading list uses the same select-and-act flow as the shelf.
        act(reading, "Garden Monthly June 2015", "Remove");
        confirm();
        waitForTitles(reading, 1);
        // Done leaves select mode, so the next tap opens the item instead of selecting it.
        reading.getView().findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(reading, "Morning Ledger 10 June 2015").performClick();
        assertEquals(PdfReaderActivity.class.getName(), startedActivity());
    }

    @Test
    public void customShelvesAreRenamedFilledMovedAndDeletedOnTheServerToo() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        pick(shelf, "Favourites");
        // The Favourites shelf holds one item.
        waitForTitles(shelf, 1);
        dropdown(shelf).findViewById(R.id.popup_manage).performClick();
        AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
        ListView names = (ListView) shadowOf(manage).getView();
        // A long click on entry 0 opens the rename input, and the shelf is renamed Best.
        names.getOnItemLongClickListener().onItemLongClick(names, null, 0, 0);
        enter("Best");
        // The positive button opens the new-shelf input for Trips, and the negative button then
        // closes the manage dialog.
        manage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        enter("Trips");
        manage.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // On the server each shelf has a name:null entry plus one name:code entry per item, so the
        // renamed Favourites keeps B1001.
        waitForServerShelves("Best:null", "Best:B1001", "Trips:null");

        // Garden Monthly is copied into Best, which then lists 2 items.
        act(shelf, "Garden Monthly June 2015", "Copy");
        choose("Best");
        shelf.getView().findViewById(R.id.done_button).performClick();
        pick(shelf, "Best");
        waitForTitles(shelf, 2);
        // Moving it to Trips leaves Best with 1 item and adds Trips:M2001 on the server.
        act(shelf, "Garden Monthly June 2015", "Move");
        choose("Trips");
        waitForTitles(shelf, 1);
        waitForServerShelves("Best:null", "Best:B1001", "Trips:null", "Trips:M2001");

        shelf.getView().findViewById(R.id.done_button).performClick();
        dropdown(shelf).findViewById(R.id.popup_manage).performClick();
        names = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Swiping to delete entry 1, Trips, leaves only Best, both locally and on the server.
        names.getAdapter().getView(1, null, names).findViewById(R.id.swipe_delete).performClick();
        assertEquals(Arrays.asList("Best"), shelf.getCustomShelfNames());
        waitForServerShelves("Best:null", "Best:B1001");
    }

    private void menu(LibraryShelfFragment shelf, String title, String action) {
        // The listener is called directly for every item whose title matches the action, so the
        // popup never has to be shown.
        row(shelf, title).findViewById(R.id.item_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(action)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
    }

    @Test
    public void rowMenuDownloadsDeletesOpensAndSharesAnIssue() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        // The M2001 record is read from the local database for account 101 so its storage can be
        // checked.
        final UserLibraryInfo garden = OrmUserLibraryDatabaseManager.getInstance(activity, "101").getUserLibraryInfoByIssueCode("M2001");
        menu(shelf, "Garden Monthly June 2015", "Download");
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StorageManager.getInstance().isIssueStored(garden);
            }
        });
        File files = IssuePaths.getIssueDir(StorageManager.getRootDir(), garden);
        assertTrue(files.exists());
        // Delete removes the issue's directory at once.
        menu(shelf, "Garden Monthly June 2015", "Delete");
        assertFalse(files.exists());
        // Open brings the files back: by the time the PDF reader's intent is seen, the directory
        // exists again.
        menu(shelf, "Garden Monthly June 2015", "Open");
        assertEquals(PdfReaderActivity.class.getName(), startedActivity());
        assertTrue(files.exists());
        menu(shelf, "Garden Monthly June 2015", "Detail");
        // Detail starts a chooser whose wrapped intent carries the issue's shop link as
        // EXTRA_TEXT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("melnevex.melnevex://shop/magazine/issue?id=M2001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private List<String> serverShelves() throws Exception {
        // A separate spice manager is started on the activity for each read and stopped
        // afterwards.
        SpiceServiceManager spice = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
        spice.start(activity);
        List<String> names = new ArrayList<>();
        for (CollectionLibraryInfo info : ((CollectionLibraryListInfos) SpiceTestSupport.call(spice,
                ServiceManager.getInstance().getLibraryApi().requestGetCollectionLibrary("101", "", "101")).getData()).getList()) {
            // Each entry becomes name:key, and an entry with no item key prints as name:null.
            names.add(info.getCollectionName() + ":" + info.getKey());
        }
        spice.stop();
        return names;
    }
}
