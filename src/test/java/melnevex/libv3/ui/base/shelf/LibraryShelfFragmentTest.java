package melnevex.libv3.ui.base.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import melnevex.lib.R;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.reader.PdfReaderActivity;
import melnevex.lib.v3.audio.player.PlaybackActivity;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryListInfos;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.lib.v3.util.StorageCleaner;
import melnevex.lib.v3.util.StorageManager;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryShelfFragmentTest {

    private BackendStandIn backend;
    private FragmentActivity activity;
    private final List<String> tabCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = SpiceTestSupport.startBackend();
        SpiceTestSupport.bindSpiceService();
        SpiceTestSupport.signIn("alice@example.com", "alice-pass");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentTabs.instance = activity;
        FragmentTabs.hasBookTab = FragmentTabs.hasMagazineTab = FragmentTabs.hasNewspaperTab = FragmentTabs.hasAudioTab = true;
        DialogManager.getInstance().init(activity, (TabNavigationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TabNavigationListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        tabCalls.add(method.getName());
                        return null;
                    }
                }));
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

    private <F extends Fragment> F show(F fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private List<View> rows(Fragment fragment) {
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

    private View row(Fragment fragment, String title) {
        for (View row : rows(fragment)) {
            if (((TextView) row.findViewById(R.id.item_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError(title + " not listed in " + titles(fragment));
    }

    /** Waits until the list shows count rows and has stayed so, with no loading shown, for 50 polls (loads run in the background). */
    private void waitForTitles(final Fragment fragment, final int count) throws Exception {
        final int[] quiet = {0};
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean settled = titles(fragment).size() == count
                        && fragment.getView().findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE;
                quiet[0] = settled ? quiet[0] + 1 : 0;
                return quiet[0] >= 50;
            }
        });
    }

    private void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void sortByTitle(LibraryShelfFragment shelf) throws Exception {
        shelf.getView().findViewById(R.id.sort_container).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        waitForTitles(shelf, 4);
    }

    private String subtitle(View row) {
        return ((TextView) row.findViewById(R.id.item_subtitle)).getText().toString();
    }

    @Test
    public void shelfOfUserAListsHerItemsFromTheServer() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        List<String> titles = titles(shelf);
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Harbour", "Garden Monthly June 2015",
                "Morning Ledger 10 June 2015", "The Quiet Harbour (Audio)")));
    }

    @Test
    public void titleSortOrdersTheItemsByName() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        sortByTitle(shelf);
        List<String> titles = titles(shelf);
        List<String> sorted = new ArrayList<>(titles);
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
        assertEquals("1 item", subtitle(row(shelf, "Harbour")));
        row(shelf, "Harbour").performClick();
        waitForTitles(shelf, 1);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        waitForTitles(shelf, 4);
        assertEquals(View.GONE, back.getVisibility());
    }

    private String openedActivity(LibraryShelfFragment shelf, String title) throws Exception {
        row(shelf, title).performClick();
        final Intent[] started = new Intent[1];
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0].getComponent().getClassName();
    }

    @Test
    public void openingABookAMagazineOrAnAudioBookStartsItsReaderOrPlayer() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        assertEquals(EPUBActivity.class.getName(), openedActivity(shelf, "Harbour"));
        assertEquals(PdfReaderActivity.class.getName(), openedActivity(shelf, "Garden Monthly June 2015"));
        assertEquals(PlaybackActivity.class.getName(), openedActivity(shelf, "The Quiet Harbour (Audio)"));
    }

    @Test
    public void layoutToggleSwitchesBetweenGridAndList() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        RecyclerView list = (RecyclerView) shelf.getView().findViewById(R.id.recycler_view);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        shelf.getView().findViewById(R.id.layout_toggle).performClick();
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        waitForTitles(shelf, 4);
        shelf.getView().findViewById(R.id.layout_toggle).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void emptyReadingListShowsItsBar() throws Exception {
        MyShelfTab reading = show(new MyShelfTab());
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
        assertEquals("Remove", ((TextView) actions.getChildAt(0)).getText().toString());
        actions.getChildAt(0).performClick();
        confirm();
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.library(101).get("B1001");
            }
        });
        waitForTitles(shelf, 3);

        MyShelfTab restore = show(new MyShelfTab(null, MyShelfTab.ShelfMode.RESTORE, activity));
        waitForTitles(restore, 2);
        restore.getView().findViewById(R.id.select_all).performClick();
        TextView count = (TextView) restore.getView().findViewById(R.id.selection_count);
        count.performClick();
        confirm();
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !backend.library(101).get("B1001") && !backend.library(101).get("B1004");
            }
        });
        waitForTitles(restore, 0);
        assertTrue(tabCalls.contains("refreshLibrary"));
    }

    @Test
    public void aShelfWithAnEmptyNameIsRefusedAndANamedOneReachesTheServer() throws Exception {
        LibraryShelfFragment shelf = show(new LibraryShelfFragment());
        waitForTitles(shelf, 4);
        List<String> shelves = shelf.getShelfNames();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shelf.getView().findViewById(R.id.filter_button).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.popup_manage).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(input).getView();
        name.setText("  ");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("This field is required", String.valueOf(name.getError()));
        assertTrue(input.isShowing());
        assertEquals(shelves, shelf.getShelfNames());

        name.setText("Holiday");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(input.isShowing());
        assertTrue(shelf.getShelfNames().toString(), shelf.getShelfNames().contains("Holiday"));
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverShelves().contains("Holiday");
            }
        });
    }

    private List<String> serverShelves() throws Exception {
        SpiceServiceManager spice = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
        spice.start(activity);
        List<String> names = new ArrayList<>();
        for (CollectionLibraryInfo info : ((CollectionLibraryListInfos) SpiceTestSupport.call(spice,
                ServiceManager.getInstance().getLibraryApi().requestGetCollectionLibrary("101", "", "101")).getData()).getList()) {
            names.add(info.getCollectionName());
        }
        spice.stop();
        return names;
    }
}
