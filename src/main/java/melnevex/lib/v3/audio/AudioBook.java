/*
 * Gives the launcher three ways to build a playable audio book: from server info with chapter and
 * URL lists, from server info alone, or from a library item with no chapters.
 */
package melnevex.lib.v3.audio;

import java.util.List;

import melnevex.lib.ookbeeme.service.audio.AudioRetrieveLibraryInfo;
import melnevex.lib.ookbeeme.service.model.AudioChapterInfo;
import melnevex.lib.ookbeeme.service.model.AudioChapterUrl;
import melnevex.lib.ookbeeme.service.model.LibraryItem;

/** The playlist the launcher builds: from the server lists, the stored chapters or a library item. */
public class AudioBook extends AudioPlayer {

    public AudioBook(AudioRetrieveLibraryInfo info, List<AudioChapterInfo> chapters, List<AudioChapterUrl> chapterUrls) {
        super(info, chapters, chapterUrls);
    }

    public AudioBook(AudioRetrieveLibraryInfo info) {
        super(info);
    }

    public AudioBook(LibraryItem item) {
        // Passing null skips the base class's info fields, so they are filled from the item
        // instead. The issue type is still set by the base constructor, the chapter list stays
        // empty and the narrator is blank.
        super(null);
        issueCode = item.getItemId();
        title = item.getTitle();
        narrator = "";
    }
}
