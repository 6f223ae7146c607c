/*
 * Lazily made holder whose single MediaPlayer is created along with it.
 */
package melnevex.libv3.utilities;

import android.media.MediaPlayer;

/** The one MediaPlayer that plays store samples, shared by the screens that offer them. */
public class SamplePlayer {

    private static SamplePlayer instance;
    /**
     * Every getInstance caller gets this same player, so a state change made by one screen is seen
     * by the others.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    public static synchronized SamplePlayer getInstance() {
        if (instance == null) {
            instance = new SamplePlayer();
        }
        return instance;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
