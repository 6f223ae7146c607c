/*
 * One chapterUrls entry: the chapter number it belongs to, its URL and its size. Each stays at its
 * default when the JSON omits it.
 */
package melnevex.lib.ookbeeme.service.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioChapterUrl {

    private int chapter;
    private String url;
    private long size;

    public int getChapter() {
        return chapter;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }
}
