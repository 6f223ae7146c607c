/*
 * Tests AudioBookDetailFragment against the backend provided by ServiceTestCase. open builds an
 * OpenRequest for the configured app's audio path, fetches the AudioBookDetailResponse with call,
 * gives it to a new fragment and commits that fragment at once into the activity's content view.
 * Because the fragment keeps loading asynchronously, tests poll with SpiceTestSupport.waitFor
 * before asserting: for text, for a view that is both enabled and visible, for a started activity
 * or for a child fragment. Tests that need an account sign in first and sign out in a finally
 * block, so the session does not leak into later tests.
 */
package melnevex.libv3.ui.audiodetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ookbeeme.service.ServiceTestCase;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ookbeeme.service.model.AudioBookDetailResponse;
import melnevex.lib.ookbeeme.service.request.OpenRequest;
import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.base.pricedialog.BookPurchaseDialog;
import melnevex.libv3.ui.shop.widget.AudioWidgetDialog;
import melnevex.libv3.utilities.SamplePlayer;
import melnevex.standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class AudioBookDetailFragmentTest extends ServiceTestCase {

    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StorageManager.init(activity, null);
    }

    private AudioBookDetailFragment open(int audioId) throws Exception {
        OpenRequest link = new OpenRequest();
        // For audio id 4001 the path is "/app/" + appId + "/audio/4001".
        link.setPath("/app/" + PaymentMethods.appId + "/audio/" + audioId);
        AudioBookDetailResponse detail = (AudioBookDetailResponse) call(link);
        AudioBookDetailFragment fragment = new AudioBookDetailFragment();
        fragment.setBookData(detail);
        // commitNow runs the transaction immediately, so getView is already non-null when open
        // returns.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private String text(AudioBookDetailFragment fragment, int id) {
        // The id must name a TextView in the fragment's view; any other id fails with a cast or
        // null error rather than returning text.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void detailScreenShowsTitleAndPrice() throws Exception {
        final AudioBookDetailFragment fragment = open(4001);
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-empty price is taken as the sign that the detail has loaded; title and
                // price are asserted only after it, and the issue layout must then become enabled
                // and visible.
                return text(fragment, ResourceIds.ViewIds.price_text).length() > 0;
            }
        });
        assertEquals("The Quiet Harbour (Audio)", text(fragment, ResourceIds.ViewIds.title_text));
        assertEquals("149.00 THB", text(fragment, ResourceIds.ViewIds.price_text));
        waitVisible(fragment, ResourceIds.ViewIds.issue_layout);
    }

    private Intent click(AudioBookDetailFragment fragment, int id) throws Exception {
        // Waits for any started activity and then consumes it with getNextStartedActivity, so each
        // later click sees only the intent its own button started.
        fragment.getView().findViewById(id).performClick();
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareButtonsSendTheShareLinkToTheirApps() throws Exception {
        AudioBookDetailFragment fragment = open(4001);
        // The first two share buttons must target explicit packages. The email button must wrap
        // its intent in a chooser, and the wrapped intent's EXTRA_TEXT must equal the link from
        // the first share.
        Intent facebook = click(fragment, ResourceIds.ViewIds.facebook_button);
        assertEquals("com.facebook.katana", facebook.getPackage());
        String link = facebook.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("jp.naver.line.android", click(fragment, ResourceIds.ViewIds.line_button).getPackage());
        Intent email = click(fragment, ResourceIds.ViewIds.email_button);
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        assertEquals(link, ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    private void waitVisible(final AudioBookDetailFragment fragment, final int id) throws Exception {
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = fragment.getView().findViewById(id);
                // Both checks are needed: a view that is shown but still disabled keeps the poll
                // waiting.
                return view.isEnabled() && view.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void addAndRemoveToggleFollowsTheServer() throws Exception {
        SpiceTestSupport.signIn("bob@example.com", "bob-pass");
        try {
            AudioBookDetailFragment fragment = open(4001);
            // Clicking buy must switch the screen to the free layout. A fresh open then fetches
            // the detail again, so finding the free layout there shows the change came back from
            // the server and not from local view state. Clicking it reverses the toggle.
            waitVisible(fragment, ResourceIds.ViewIds.buy_layout);
            fragment.getView().findViewById(ResourceIds.ViewIds.buy_layout).performClick();
            waitVisible(fragment, ResourceIds.ViewIds.free_layout);
            fragment = open(4001);
            waitVisible(fragment, ResourceIds.ViewIds.free_layout);
            fragment.getView().findViewById(ResourceIds.ViewIds.free_layout).performClick();
            waitVisible(fragment, ResourceIds.ViewIds.buy_layout);
        } finally {
            SpiceTestSupport.signOut();
        }
    }

    @Test
    public void samplePlaysAndPauses() throws Exception {
        // The sample URL is the backend base URL plus "files/samples/4001.wav", registered as
        // 30000 ms media so the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.getBaseUrl() + "files/samples/4001.wav"),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        AudioBookDetailFragment fragment = open(4001);
        fragment.getView().findViewById(ResourceIds.ViewIds.preview_button).performClick();
        waitVisible(fragment, ResourceIds.ViewIds.pause_button);
        // The singleton SamplePlayer's MediaPlayer is checked directly. The pause click must stop
        // it at once, with no waiting, and must bring the preview button back.
        assertTrue(SamplePlayer.getInstance().getMediaPlayer().isPlaying());
        fragment.getView().findViewById(ResourceIds.ViewIds.pause_button).performClick();
        assertFalse(SamplePlayer.getInstance().getMediaPlayer().isPlaying());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(ResourceIds.ViewIds.preview_button).getVisibility());
    }

    @Test
    public void buyingPutsTheBookInTheCartAndShowsTheCartNotTheBookAsOwned() throws Exception {
        SpiceTestSupport.signIn("bob@example.com", "bob-pass");
        try {
            final AudioBookDetailFragment fragment = open(4001);
            fragment.getView().findViewById(ResourceIds.ViewIds.buy_icon).performClick();
            SpiceTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return fragment.getChildFragmentManager().getFragments().size() > 0;
                }
            });
            // The first child fragment holds the price list. getView(0, null, rows) builds the
            // first row straight from the adapter, outside any layout pass, so its buy button can
            // be clicked.
            ListView rows = (ListView) fragment.getChildFragmentManager().getFragments().get(0).getView().findViewById(ResourceIds.id.price_list);
            rows.getAdapter().getView(0, null, rows).findViewById(ResourceIds.id.buy_button).performClick();
            SpiceTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Success is a BookPurchaseDialog registered under tag "" in the child
                    // fragment manager; the main buy button must then be gone instead of the book
                    // showing as owned.
                    return fragment.getChildFragmentManager().findFragmentByTag("") instanceof BookPurchaseDialog;
                }
            });
            assertEquals(View.GONE, fragment.getView().findViewById(ResourceIds.ViewIds.buy_button).getVisibility());
        } finally {
            SpiceTestSupport.signOut();
        }
    }

    @Test
    public void authorLinkListsTheAuthorsAudioBooks() throws Exception {
        final AudioBookDetailFragment fragment = open(4001);
        fragment.getView().findViewById(ResourceIds.ViewIds.category_text).performClick();
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.getChildFragmentManager().getFragments().size() > 0;
            }
        });
        // Clicking the category text must open an AudioWidgetDialog whose list starts with this
        // book's title.
        AlertDialog dialog = (AlertDialog) ((AudioWidgetDialog) fragment.getChildFragmentManager().getFragments().get(0)).getDialog();
        assertEquals("The Quiet Harbour (Audio)", dialog.getListView().getAdapter().getItem(0));
    }

    @Test
    public void audioBookWithNoFileSizeYetOpensAndShowsItsLinkedBook() throws Exception {
        // The audio book's chapters are not up yet, so the back end gives it no file size.
        JSONObject data = SpiceTestSupport.backendData();
        // Only the entry with id 4001 gets an empty chapters array; the rest of the data is left
        // as it was before a separate backend is started from it.
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("id") == 4001) items.getJSONObject(i).put("chapters", new JSONArray());
        }
        BackendStandIn noChapters = SpiceTestSupport.startBackend(SpiceTestSupport.dataFile(data));
        try {
            // The backend is stopped in finally, even when the issue layout never becomes enabled
            // and visible.
            waitVisible(open(4001), ResourceIds.ViewIds.issue_layout);
        } finally {
            noChapters.stop();
        }
    }
}
