/*
 * Accessors only; implementations decide how the file and the size are obtained.
 */
package melnevex.lib.v3.audio.player.playlist;

import java.io.File;

/** One entry of an audio book's playlist: the chapter file on disk and its full size in bytes. */
public interface AudioPlaylist {

    File getFile();

    long getSize();
}
