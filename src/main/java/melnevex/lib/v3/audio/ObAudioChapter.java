/*
 * Describes one chapter with its number, title, duration, stream URL, target file and expected
 * size. It decides from the file on disk whether to play locally or stream.
 */
package melnevex.lib.v3.audio;

import java.io.File;

import melnevex.lib.v3.audio.player.playlist.AudioPlaylist;
import melnevex.lib.v3.util.StorageManager;

/** A playable chapter: played from its file once downloaded, otherwise streamed from its URL. */
public class ObAudioChapter implements AudioPlaylist {

    private int chapter;
    private String title;
    private long duration;
    private String url;
    private File file;
    private long size;

    public ObAudioChapter(int chapter, String title, long duration, String url, File file, long size) {
        this.chapter = chapter;
        this.title = title;
        this.duration = duration;
        this.url = url;
        this.file = file;
        this.size = size;
    }

    /** Where a chapter of an audio book is stored once downloaded. */
    public static File fileFor(int audioBookId, int chapter) {
        // Files are named by chapter number inside the book's audio folder, so chapter 3 is stored
        // there as 3.mp3.
        return new File(StorageManager.getInstance().getAudioDir(audioBookId), chapter + ".mp3");
    }

    public int getChapter() {
        return chapter;
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public long getSize() {
        return size;
    }

    public boolean isDownloaded() {
        // Complete only when the file holds at least the expected size. An expected size of 0
        // never counts, and a 500-byte file against an expected 1000 bytes still streams.
        return file != null && file.exists() && size > 0 && file.length() >= size;
    }

    public String getSource() {
        // Checks the file again on every call, so a chapter switches to its local copy as soon as
        // the file is complete.
        return isDownloaded() ? file.getAbsolutePath() : url;
    }
}
