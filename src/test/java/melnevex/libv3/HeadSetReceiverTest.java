/*
 * Starts MusicService on a single 60000 ms chapter, then delivers audio-interruption signals and
 * checks that playback pauses. HeadSetReceiver is registered on the Robolectric application for
 * ACTION_HEADSET_PLUG and receives broadcasts carrying a "state" extra, while CallReceiver's
 * onReceive is called directly with a phone-state intent. The After hook destroys the static
 * MusicService instance so a playing service does not carry over into the next test.
 */
package melnevex.libv3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import melnevex.lib.v3.audio.AudioPlayer;
import melnevex.lib.v3.audio.ObAudioChapter;
import melnevex.lib.v3.audio.player.MusicService;

@RunWith(RobolectricTestRunner.class)
public class HeadSetReceiverTest {

    @After
    public void stopService() {
        if (MusicService.getInstance() != null) MusicService.getInstance().onDestroy();
    }

    private MusicService startPlaying() {
        String url = "http://127.0.0.1/chapter1.mp3";
        // A 60000 ms chapter outlasts the test, so isPlaying can only turn false through a pause,
        // never through the chapter ending.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioPlayer book = new AudioPlayer() {
        };
        book.setChapters(Arrays.asList(new ObAudioChapter(1, "Chapter 1", 60, url, null, 0)));
        book.start();
        MusicService service = Robolectric.buildService(MusicService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void unpluggingTheHeadsetPausesPlayback() {
        MusicService service = startPlaying();
        assertTrue(service.isPlaying());
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new HeadSetReceiver(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // Broadcast delivery is queued on the main looper, so each send is followed by an idle. A
        // state of 1 must leave playback running, and a state of 0 must pause it.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
    }

    @Test
    public void incomingCallPausesPlayback() {
        MusicService service = startPlaying();
        // The receiver is called synchronously and the assertion follows without idling the
        // looper, so a ringing state must pause playback within onReceive itself.
        new CallReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(service.isPlaying());
    }
}
