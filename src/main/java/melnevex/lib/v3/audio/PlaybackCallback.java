/*
 * Receives a player's state changes, completion, stop and error codes. Every event names the
 * player it came from, except errors.
 */
package melnevex.lib.v3.audio;

/**
 * Hears the playback of an AudioPlayer. isInterrupted true keeps the player from going on to the
 * next chapter.
 */
public interface PlaybackCallback {

    void onError(int code);

    void onStateChanged(AudioPlayer audioPlayer);

    void onCompleted(AudioPlayer audioPlayer);

    void onStopped(AudioPlayer audioPlayer);

    boolean isInterrupted();
}
