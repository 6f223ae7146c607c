/*
 * Holds the chapters array of a chapter-list answer; getChapters returns null when the JSON has no
 * chapters field.
 */
package melnevex.lib.ookbeeme.service.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioChapterList {

    private List<AudioChapterInfo> chapters;

    public List<AudioChapterInfo> getChapters() {
        return chapters;
    }
}
