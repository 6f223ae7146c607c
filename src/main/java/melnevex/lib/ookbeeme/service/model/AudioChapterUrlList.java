/*
 * Holds the chapterUrls array of a chapter-URL answer; it is null when that field is absent, so
 * check it before iterating.
 */
package melnevex.lib.ookbeeme.service.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioChapterUrlList {

    private List<AudioChapterUrl> chapterUrls;

    public List<AudioChapterUrl> getChapterUrls() {
        return chapterUrls;
    }
}
