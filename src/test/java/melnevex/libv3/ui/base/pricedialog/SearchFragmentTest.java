/*
 * Exercises SearchFragment inside a bare FragmentActivity against a back end that each test starts
 * in setUp and stops in tearDown. search types a query, taps the search icon and waits for the
 * first child of the result container. That child is a GridView for the default tab, and a
 * ListView after searchAudio turns on the book and audio flags and taps tab_book. Audio rows lead
 * to price lists held in the fragment's child fragment manager. They also lead to a SamplePlayer
 * whose MediaPlayer is shared across tests, which is why tearDown resets it.
 */
package melnevex.libv3.ui.base.pricedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.shop.CartManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.tabs.TabHost;
import melnevex.libv3.utilities.SamplePlayer;
import melnevex.libv3.utilities.UsageStorageManager;
import melnevex.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * Some tests stop this back end and start another; the field always names the latest, so
     * tearDown stops the right one.
     */
    private BackendStandIn backend;
    private SearchFragment search;
    private View screen;

    @Before
    public void setUp() throws Exception {
        // The back end is up before the spice service is bound, so the fragment's first requests
        // already have a server to reach.
        backend = SpiceTestSupport.startBackend();
        SpiceTestSupport.bindSpiceService();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentTabs.instance = activity;
        UsageStorageManager.init(activity, null);
        // The fragment is built without a TabHost and committed with commitNow, so its view exists
        // as soon as the transaction returns.
        search = new SearchFragment((TabHost) null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();
        screen = search.getView();
    }

    @After
    public void tearDown() {
        // Stopping the server and then signing out leaves the next test with no server and no
        // session from this one.
        backend.stop();
        SpiceTestSupport.signOut();
        // the shared player outlives the test: the next one starts with it idle
        SamplePlayer.getInstance().getMediaPlayer().reset();
    }

    private ListView searchAudio(String query) throws Exception {
        // Both flags are set before the tab is tapped; the cast below holds only for this tab,
        // whose result is a ListView.
        FragmentTabs.bookEnabled = FragmentTabs.audioEnabled = true;
        screen.findViewById(R.id.tab_book).performClick();
        return (ListView) search(query);
    }

    /** Taps the audio book's price in the row for the user signed in and answers the price list it opens. */
    private PriceListDialog priceList(View row, String email, String password) throws Exception {
        // Signing in before the tap matters, because the rows the list offers depend on who is
        // signed in (see theAudioPriceListOffersTheFreeRowToMembersOnly).
        SpiceTestSupport.signIn(email, password);
        row.findViewById(R.id.audio_price).performClick();
        // Flushing the child fragment manager makes the newly shown price list findable by tag at
        // once.
        search.getChildFragmentManager().executePendingTransactions();
        return (PriceListDialog) search.getChildFragmentManager().findFragmentByTag("");
    }

    /** Opens the first found audio book's price list for the user and taps buy on its first row. */
    private void buyFirstAudio(String query, String email, String password) throws Exception {
        ListView results = searchAudio(query);
        PriceListDialog prices = priceList(results.getAdapter().getView(0, null, results), email, password);
        ListView rows = (ListView) prices.getView().findViewById(R.id.price_list);
        // Only row 0's buy button is tapped, whatever its price.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.buy_button).performClick();
    }

    /** The price texts of the visible rows of the audio book's price list for the user. */
    private List<String> audioPrices(View row, String email, String password) throws Exception {
        PriceListDialog dialog = priceList(row, email, password);
        ListView rows = (ListView) dialog.getView().findViewById(R.id.price_list);
        List<String> prices = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            prices.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.buy_button)).getText().toString());
        }
        // Dismissed and flushed so that the next priceList call finds its own new dialog, not this
        // one.
        dialog.dismiss();
        search.getChildFragmentManager().executePendingTransactions();
        return prices;
    }

    /** Types the query, taps the search icon and waits for the result view in the result container. */
    private View search(String query) throws Exception {
        ((EditText) screen.findViewById(R.id.edt_search)).setText(query);
        screen.findViewById(R.id.img_search).performClick();
        final ViewGroup results = (ViewGroup) screen.findViewById(R.id.search_result_container);
        // Waiting for a first child covers the request's round trip; the child returned is
        // whatever view the current tab puts there.
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getChildCount() > 0;
            }
        });
        return results.getChildAt(0);
    }

    /** Waits until the search's loading dialog is gone. */
    private void waitForLoadingHidden() throws Exception {
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the most recent dialog, which after a search tap is the loading dialog.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /** Lays the grid out 480 x 800 with its last row shown, as scrolling to the end does. */
    private void scrollToEnd(GridView grid) {
        // setSelection alone lays nothing out. Measuring and laying out the grid at exactly 480 ×
        // 800 places its children with the last one showing, as a real scroll to the end would.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }

    @Test
    public void bookSearchListsOnlyTheMatchingTitles() throws Exception {
        search("night garden");
        // The count is checked as the displayed text, then the single grid row is inflated to read
        // its title.
        assertEquals("1 results", ((TextView) screen.findViewById(R.id.txt_result_count)).getText().toString());
        GridView grid = (GridView) screen.findViewById(R.id.searchGrid);
        assertEquals(1, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Night Garden", ((TextView) row.findViewById(R.id.TITLE_TEXT)).getText().toString());
    }

    @Test
    public void aSearchWithoutMatchesSaysSoAndClearEmptiesTheScreen() throws Exception {
        search("zebra");
        // A query with no match fills txt_no_result with the query in quotes.
        assertEquals("No result for \"zebra\"", ((TextView) screen.findViewById(R.id.txt_no_result)).getText().toString());
        // Clear empties the field and makes the count INVISIBLE, not GONE, so the view keeps its
        // space in the layout.
        screen.findViewById(R.id.btn_clear).performClick();
        assertEquals("", ((EditText) screen.findViewById(R.id.edt_search)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.txt_result_count).getVisibility());
    }

    /** Every sample the player prepares lasts 3 s. */
    private static void samplesLastThreeSeconds() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation
                // delay, so a sample finishes after 3 s of main-looper time.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
    }

    @Test
    public void anAudioSamplePlaysInTheSharedPlayerAndASecondTapStopsIt() throws Exception {
        samplesLastThreeSeconds();
        ListView results = searchAudio("bedtime");
        assertEquals(1, results.getAdapter().getCount());
        final View row = results.getAdapter().getView(0, null, results);
        // Tapping the row itself, not a button, starts the sample.
        results.performItemClick(row, 0, 0);
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SamplePlayer.getInstance().getMediaPlayer().isPlaying();
            }
        });
        // The second tap stops playback at once, with no wait needed before the check.
        results.performItemClick(row, 0, 0);
        assertFalse(SamplePlayer.getInstance().getMediaPlayer().isPlaying());
    }

    @Test
    public void theAudioPriceListOffersTheFreeRowToMembersOnly() throws Exception {
        ListView results = searchAudio("harbour");
        View row = results.getAdapter().getView(0, null, results);
        // The same row yields one price for the first account, and that price plus a FREE row for
        // the second. audioPrices reads each row's buy_button text.
        assertEquals(Arrays.asList("149.00 THB"), audioPrices(row, "bob@example.com", "bob-pass"));
        assertEquals(Arrays.asList("149.00 THB", "FREE"), audioPrices(row, "alice@example.com", "alice-pass"));
    }

    @Test
    public void buyingAnAudioBookPutsItInTheCartAndShowsTheCart() throws Exception {
        buyFirstAudio("harbour", "bob@example.com", "bob-pass");
        // The cart appears as a BookPurchaseDialog in the search fragment's child manager; the
        // view check waits until it has been created.
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment f : search.getChildFragmentManager().getFragments()) {
                    if (f instanceof BookPurchaseDialog && f.getView() != null) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The audio purchase lands in the static CartManager.bookItems, not in priceItems.
        assertEquals("The Quiet Harbour (Audio)", CartManager.bookItems.get(0).getMagazineName());
    }

    @Test
    public void aFreeAudioBooksFreeRowAddsItToTheLibrary() throws Exception {
        // The first row of the bedtime result, bought by the second account, turns up under key
        // 4002 in library 101 on the back end.
        buyFirstAudio("bedtime", "alice@example.com", "alice-pass");
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.library(101).containsKey("4002");
            }
        });
    }

    /** With the back end down, an audio search and then a book search each end with the loading dialog gone. */
    @Test
    public void aFailedSearchHidesTheLoadingDialog() throws Exception {
        // The back end is stopped before any search, so both requests fail; each search must still
        // end with the loading dialog hidden.
        backend.stop();
        FragmentTabs.bookEnabled = FragmentTabs.audioEnabled = true;
        screen.findViewById(R.id.tab_book).performClick();
        ((EditText) screen.findViewById(R.id.edt_search)).setText("harbour");
        screen.findViewById(R.id.img_search).performClick();
        waitForLoadingHidden();
        // The second search keeps the text already in the field and only taps the tab again first.
        screen.findViewById(R.id.tab_book).performClick();
        screen.findViewById(R.id.img_search).performClick();
        waitForLoadingHidden();
    }

    /** The first sample plays to its end (3 s), then a tap on the other book plays its sample. */
    @Test
    public void aSecondBooksSampleStartsAfterTheFirstOneFinished() throws Exception {
        samplesLastThreeSeconds();
        // The query "a" matches two audio books here, so there is a second row to tap.
        ListView results = searchAudio("a");
        assertEquals(2, results.getAdapter().getCount());
        Callable<Boolean> playing = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SamplePlayer.getInstance().getMediaPlayer().isPlaying();
            }
        };
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        SpiceTestSupport.waitFor(playing);
        // Four seconds of main-looper time passes the 3 s sample length, so the first sample
        // completes on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(SamplePlayer.getInstance().getMediaPlayer().isPlaying());
        // Row 1 is tapped with position and id 1, and its sample must play even though the player
        // has just finished the previous one.
        results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
        SpiceTestSupport.waitFor(playing);
    }

    /** The stand-in's catalogue plus 25 books "Old Book N", more than one page of 20. */
    @Test
    public void aPageThatFailedToLoadLoadsWhenTheUserScrollsToTheEndAgain() throws Exception {
        String catalogue = SpiceTestSupport.dataFile(SpiceTestSupport.backendDataWithOldBooks(25));
        backend.stop();
        // The back end is restarted on a data file with 25 extra old books, so the query old book
        // matches 25 of them.
        backend = SpiceTestSupport.startBackend(catalogue);
        search("old book");
        final GridView grid = (GridView) screen.findViewById(R.id.searchGrid);
        // The first page holds 20, which leaves 5 for the next page.
        assertEquals(20, grid.getAdapter().getCount());
        // Stopping the back end before scrolling makes the next-page request fail, and the app
        // shows a Fail toast.
        backend.stop();
        scrollToEnd(grid);
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Fail".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        backend = SpiceTestSupport.startBackend(catalogue);
        // After a restart on the same file, a second scroll to the end must load the missing page:
        // 20 + 5 = 25 rows.
        scrollToEnd(grid);
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 25;
            }
        });
    }
}
