/*
 * Takes a fixed snapshot of a UserLibraryInfo's audio fields when it is built, with no setters.
 */
package melnevex.lib.ookbeeme.service.audio;

import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

/** An audio book of the user's library, as the player and the chapter records take it. */
public class AudioRetrieveLibraryInfo {

    private final int audioBookId;
    private final String title;
    private final String author;
    private final String narrator;
    private final String coverUrl;

    /**
     * Copies each value once, so later changes to the library row are not seen here; a null info
     * throws at this line.
     */
    public AudioRetrieveLibraryInfo(UserLibraryInfo info) {
        audioBookId = info.getAudioBookID();
        title = info.getTitle();
        author = info.getAuthor();
        narrator = info.getNarrator();
        coverUrl = info.getCoverUrl();
    }

    public int getAudioBookId() {
        return audioBookId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getNarrator() {
        return narrator;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
