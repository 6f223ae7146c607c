/*
 * Tests AudioLauncher against the back end with a test user signed in. A launch saves the book's
 * chapter list to the local database, sets up AudioPlayer and starts PlaybackActivity. Other cases
 * cover a stored chapter the server no longer lists, a launch with the back end stopped and
 * nothing downloaded, and a server that returns fewer chapter URLs than chapters. launchAndWait
 * and loadPlaylist drive the launcher's two entry points and pump the main looper through
 * SpiceTestSupport.waitFor until a started activity, a toast or a listener callback shows the
 * outcome.
 */
package melnevex.lib.v3.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;

import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.AppSpiceManager;
import melnevex.lib.ookbeeme.service.ServiceConfig;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ookbeeme.service.model.AudioItem;
import melnevex.lib.v3.app.AppManager;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.PlaybackActivity;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.base.pricedialog.AudioDownloadDialog;
import melnevex.standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class AudioLauncherTest {

    private BackendStandIn backend;
    private FragmentActivity activity;
    private Account alice;

    @Before
    public void setUp() throws Exception {
        backend = SpiceTestSupport.startBackend();
        // The spice service is bound before sign-in and before the activity, so each test's
        // AppSpiceManager can bind to it once started.
        SpiceTestSupport.bindSpiceService();
        // Kept so the test can look up stored chapter rows by the account's id.
        alice = SpiceTestSupport.signIn("alice@example.com", "alice-pass");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StorageManager.init(activity, null);
    }

    @After
    public void tearDown() {
        backend.stop();
        SpiceTestSupport.signOut();
    }

    @Test
    public void launcherSavesTheListedChaptersAndOpensThePlayer() throws Exception {
        // Each test starts its own manager on the activity and stops it itself. tearDown only
        // stops the back end and resets the session.
        AppSpiceManager spiceManager = new AppSpiceManager(JacksonSpringAndroidSpiceService.class);
        spiceManager.start(activity);
        AudioItem item = new AudioItem();
        item.setId("4001");
        item.setTitle("The Quiet Harbour (Audio)");
        AudioDownloadDialog progress = new AudioDownloadDialog(activity);

        AudioLauncher.launch(activity, item, spiceManager, progress);
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
        // Reads the rows back for this user and book 4001, showing the chapters were written to
        // storage and not only held in memory.
        List<ObAudioChapterData> rows = ObAudioUserData.find(alice.getId(), 4001, activity).getChapters(activity);
        assertEquals(3, rows.size());
        assertEquals("Chapter 2", rows.get(1).getTitle());
        assertEquals(3, AudioPlayer.getCurrent().getChapters().size());
        assertEquals("The Quiet Harbour (Audio)", AudioPlayer.getCurrent().getTitle());
        // The progress dialog must be closed once the player has been started.
        assertFalse(progress.isShowing());

        // Builds the player from the very intent that was started, checking that it shows the book
        // title and the first chapter.
        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, started).setup().get();
        assertEquals("The Quiet Harbour (Audio)", ((TextView) player.findViewById(ResourceIds.ViewIds.playback_title)).getText().toString());
        assertEquals("Chapter 1", ((TextView) player.findViewById(ResourceIds.ViewIds.playback_chapter)).getText().toString());
        spiceManager.stop();
    }

    private Intent launchAndWait(AppSpiceManager spiceManager, AudioDownloadDialog progress) throws Exception {
        AudioItem item = new AudioItem();
        item.setId("4001");
        AudioLauncher.launch(activity, item, spiceManager, progress);
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for either outcome, a started activity on success or a toast on failure.
                // The server-down test depends on the toast side.
                return shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null;
            }
        });
        // getNextStartedActivity consumes the intent, and it returns null when only a toast
        // appeared.
        return shadowOf(activity).getNextStartedActivity();
    }

    private AudioBook[] loadPlaylist(final int[] failure) throws Exception {
        UserLibraryInfo info = new UserLibraryInfo();
        info.setIssueCode("4001");
        info.setItemType(UserLibraryInfo.TYPE_AUDIO);
        final AudioBook[] opened = new AudioBook[1];
        AudioLauncher.loadPlaylist(activity, info, null, new AudioLauncher.AudioLoadListener() {
            @Override
            public void onSuccess(AudioBook playList) {
                opened[0] = playList;
            }

            @Override
            public void onFailure(int errorCode) {
                failure[0] = errorCode;
            }
        });
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // failure stays 0 until onFailure sets it, so 0 is read as no failure yet.
                return opened[0] != null || failure[0] != 0;
            }
        });
        // AppManager's spice manager is asked to stop once the answer is in.
        AppManager.getInstance().getSpiceManager().shouldStop();
        return opened;
    }

    @Test
    public void storedChapterTheServerNoLongerListsStillOpensThePlayer() throws Exception {
        AppSpiceManager spiceManager = new AppSpiceManager(JacksonSpringAndroidSpiceService.class);
        spiceManager.start(activity);
        // The first launch stores chapters 1 to 3 in the local database.
        assertNotNull(launchAndWait(spiceManager, new AudioDownloadDialog(activity)));
        // The server has since dropped chapter 9, which is still stored here.
        SQLiteDatabase db = activity.openOrCreateDatabase("obaudio.db", 0, null);
        db.execSQL("UPDATE ObAudioChapterData SET chapter = 9 WHERE chapter = 3");
        db.close();

        int[] failure = new int[1];
        // The playlist still holds three chapters after the renumbering, and a second launch still
        // opens the player with three chapters.
        assertEquals(3, loadPlaylist(failure)[0].getChapters().size());
        Intent started = launchAndWait(spiceManager, new AudioDownloadDialog(activity));
        assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, AudioPlayer.getCurrent().getChapters().size());
        spiceManager.stop();
    }

    @Test
    public void launchWithTheServerDownAndNothingDownloadedSaysThereIsNoConnection() throws Exception {
        AppSpiceManager spiceManager = new AppSpiceManager(JacksonSpringAndroidSpiceService.class);
        spiceManager.start(activity);
        // The manager is already running when the back end stops, so the launch reaches a closed
        // port with no chapters stored in this test.
        backend.stop();
        AudioDownloadDialog progress = new AudioDownloadDialog(activity);
        launchAndWait(spiceManager, progress);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        spiceManager.stop();
    }

    @Test
    public void fewerChapterUrlsThanChaptersFailAsTheUrlRequest() throws Exception {
        // A back end that lists three chapters of the audio book but gives URLs for two.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/audio/4001/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The path ending in /chapters gets the three-chapter list, and every other path
                // under this context gets the two-URL list.
                String answer = exchange.getRequestURI().getPath().endsWith("/chapters")
                        ? "{\"data\":{\"chapters\":[{\"chapter\":1},{\"chapter\":2},{\"chapter\":3}]}}"
                        : "{\"data\":{\"chapterUrls\":[{\"chapter\":1,\"url\":\"a.wav\"},{\"chapter\":2,\"url\":\"b.wav\"}]}}";
                byte[] body = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Points the service layer at this server. setUp's BackendStandIn keeps running and is
        // stopped in tearDown.
        System.setProperty(ServiceConfig.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            int[] failure = new int[1];
            loadPlaylist(failure);
            // The listener's onFailure must receive 409 when the URLs cover fewer chapters than
            // the list.
            assertEquals(409, failure[0]);
        } finally {
            server.stop(0);
        }
    }
}
