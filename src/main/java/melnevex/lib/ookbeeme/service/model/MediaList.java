/*
 * The data of AudioResponse: the chapter references from AudioRequester.requestMediaList. It is
 * null, not empty, when the array is absent.
 */
package melnevex.lib.ookbeeme.service.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaList {

    private List<ChapterRef> chapterRefs;

    public List<ChapterRef> getChapterRefs() {
        return chapterRefs;
    }
}
