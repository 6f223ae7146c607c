package melnevex.lib.v3.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.AppSpiceManager;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ookbeeme.service.model.AudioItem;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.PlaybackActivity;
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
        SpiceTestSupport.bindSpiceService();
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
        List<ObAudioChapterData> rows = ObAudioUserData.find(alice.getId(), 4001, activity).getChapters(activity);
        assertEquals(3, rows.size());
        assertEquals("Chapter 2", rows.get(1).getTitle());
        assertEquals(3, AudioPlayer.getCurrent().getChapters().size());
        assertEquals("The Quiet Harbour (Audio)", AudioPlayer.getCurrent().getTitle());
        assertFalse(progress.isShowing());

        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, started).setup().get();
        assertEquals("The Quiet Harbour (Audio)", ((TextView) player.findViewById(ResourceIds.ViewIds.playback_title)).getText().toString());
        assertEquals("Chapter 1", ((TextView) player.findViewById(ResourceIds.ViewIds.playback_chapter)).getText().toString());
        spiceManager.stop();
    }
}
