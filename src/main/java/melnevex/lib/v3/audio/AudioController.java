/*
 * Registers the screen's callback on the player and starts the music service. Null or repeated
 * callbacks are ignored by the player, and nothing is kept after construction.
 */
package melnevex.lib.v3.audio;

import android.app.Activity;
import android.content.Intent;

import melnevex.lib.v3.audio.player.MusicService;

/** Joins a screen to the playback: its callback hears the player, and the music service is started. */
public class AudioController {

    public AudioController(Activity activity, AudioPlayer player, PlaybackCallback callback) {
        player.addCallback(callback);
        activity.startService(new Intent(activity, MusicService.class));
    }
}
