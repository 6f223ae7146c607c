/*
 * One entry of an audio book's chapter list: its number, title, duration and revision. Jackson
 * fills the fields, which are read-only through getters; numbers absent from the JSON stay 0.
 */
package melnevex.lib.ookbeeme.service.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioChapterInfo {

    private int chapter;
    private String title;
    private long duration;
    private int revision;

    public int getChapter() {
        return chapter;
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }

    public int getRevision() {
        return revision;
    }
}
