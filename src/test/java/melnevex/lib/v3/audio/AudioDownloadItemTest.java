/*
 * End-to-end test that downloads an audio book's chapters through DownloadManager and then plays
 * them without the back end. setUp starts the back end with a test user signed in, builds an
 * activity, initialises StorageManager on it and starts an AppSpiceManager. launch opens book 4001
 * through AudioLauncher and waits until PlaybackActivity has been started. The test launches once
 * online, queues an AudioDownloadItem until its listener reports completion, then stops the back
 * end and launches again.
 */
package melnevex.lib.v3.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import melnevex.lib.DownloadManager;
import melnevex.lib.ookbeeme.service.AppSpiceManager;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ookbeeme.service.model.AudioItem;
import melnevex.lib.v3.audio.player.PlaybackActivity;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.ui.base.pricedialog.AudioDownloadDialog;
import melnevex.standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloadItemTest {

    private BackendStandIn backend;
    private FragmentActivity activity;
    private AppSpiceManager spiceManager;

    @Before
    public void setUp() throws Exception {
        backend = SpiceTestSupport.startBackendAsAlice();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StorageManager.init(activity, null);
        spiceManager = new AppSpiceManager(JacksonSpringAndroidSpiceService.class);
        spiceManager.start(activity);
    }

    @After
    public void tearDown() {
        spiceManager.stop();
        backend.stop();
        SpiceTestSupport.signOut();
    }

    private void launch() throws Exception {
        AudioItem item = new AudioItem();
        item.setId("4001");
        AudioLauncher.launch(activity, item, spiceManager, new AudioDownloadDialog(activity));
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in place, and the assertion below consumes it with
                // getNextStartedActivity. The second launch therefore waits for a new intent
                // rather than the old one.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        assertEquals(PlaybackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void queuedAudioBookDownloadsItsChaptersAndThenPlaysOffline() throws Exception {
        launch();
        UserLibraryInfo info = new UserLibraryInfo();
        info.setIssueCode("4001");
        info.setItemType(UserLibraryInfo.TYPE_AUDIO);
        // An array so the anonymous listener can set the flag that the wait below reads.
        final boolean[] completed = new boolean[1];
        DownloadManager.getInstance().enqueue(new AudioDownloadItem(activity, info, new AudioDownloadListener() {
            @Override
            public void onCompleted(AudioBookItem audioBookInfo) {
                completed[0] = true;
            }
        }), false);
        DownloadManager.getInstance().startDownloading();
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return completed[0];
            }
        });

        // With the back end stopped, the second launch can only work from what the download
        // stored. Three chapters, all marked downloaded, show that offline playback works.
        backend.stop();
        launch();
        assertEquals(3, AudioPlayer.getCurrent().getChapters().size());
        for (ObAudioChapter chapter : AudioPlayer.getCurrent().getChapters()) {
            assertTrue(chapter.isDownloaded());
        }
    }
}
