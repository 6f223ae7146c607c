/*
 * Reports a playlist entry's download progress and completion to whoever listens.
 */
package melnevex.lib.v3.audio;

import melnevex.lib.v3.audio.player.playlist.AudioPlaylist;

public interface AudioDownloadCallback {

    void onComplete(AudioPlaylist item);

    void onProgress(AudioPlaylist item);
}
