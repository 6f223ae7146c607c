/*
 * Drives MusicService under Robolectric with chapters whose URLs are registered with
 * ShadowMediaPlayer as ten-second media, then moves the main looper's fake clock forward to watch
 * playback move between chapters and react to a sample player. The play helper builds the book and
 * attaches a callback that records error, completed and stopped events in the shared events list.
 * It then starts the book and only after that starts the service and idles the looper, so
 * preparing and starting have run before any assertion. The After hook destroys whatever static
 * instance remains, so no playing service carries over into the next test.
 */
package melnevex.lib.v3.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.v3.audio.AudioPlayer;
import melnevex.lib.v3.audio.ObAudioChapter;
import melnevex.lib.v3.audio.PlaybackCallback;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * Callback events in arrival order; tests compare its toString, so a run with one completion
     * and nothing else reads "[completed]".
     */
    private final List<String> events = new ArrayList<String>();

    @After
    public void stopService() {
        // getInstance is static, so a service left alive here would still be returned in the next
        // test.
        if (MusicService.getInstance() != null) MusicService.getInstance().onDestroy();
    }

    private MusicService play(int chapterCount) {
        List<ObAudioChapter> chapters = new ArrayList<ObAudioChapter>();
        for (int i = 1; i <= chapterCount; i++) {
            String url = "http://127.0.0.1/c" + i + ".mp3";
            // MediaInfo(10000, 0) gives each chapter a 10000 ms length with no preparation delay,
            // so a single idle after startCommand is enough to begin playing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
            chapters.add(new ObAudioChapter(i, "Chapter " + i, 10, url, null, 0));
        }
        // An empty anonymous subclass is enough to get an AudioPlayer; no method is overridden, so
        // only its inherited behaviour is exercised.
        AudioPlayer book = new AudioPlayer() {
        };
        book.setChapters(chapters);
        book.addCallback(new PlaybackCallback() {
            public void onError(int code) {
                events.add("error");
            }

            public void onStateChanged(AudioPlayer p) {
            }

            public void onCompleted(AudioPlayer p) {
                events.add("completed");
            }

            public void onStopped(AudioPlayer p) {
                events.add("stopped");
            }

            public boolean isInterrupted() {
                return false;
            }
        });
        book.start();
        MusicService service = Robolectric.buildService(MusicService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void chaptersPlayOneAfterTheOther() {
        MusicService service = play(2);
        assertEquals(0, service.getBook().getIndex());
        // Eleven seconds passes the 10000 ms end of chapter one, so the index must move from 0 to
        // 1 with playback still on; a further eleven seconds ends chapter two, and the only
        // recorded event must be one completion, with no stop or error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, service.getBook().getIndex());
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("[completed]", events.toString());
    }

    @Test
    public void resumingTheBookStopsAPlayingSample() {
        MusicService service = play(1);
        String sampleUrl = "http://127.0.0.1/sample.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sampleUrl), new ShadowMediaPlayer.MediaInfo(10000, 0));
        final MediaPlayer sample = new MediaPlayer();
        try {
            sample.setDataSource(sampleUrl);
            sample.prepare();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        sample.start();
        // The listener stops the sample, which is why the sample must no longer be playing once
        // the book resumes below.
        service.setSamplePlayer(sample, new MusicService.SampleListener() {
            public void onStopRequested() {
                sample.stop();
            }
        });
        // pauseForSample and resumeAfterSample are static and act on the current service instance,
        // not through the local reference.
        MusicService.pauseForSample();
        assertFalse(service.isPlaying());
        MusicService.resumeAfterSample();
        assertTrue(service.isPlaying());
        assertFalse(sample.isPlaying());
    }
}
