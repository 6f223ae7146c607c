/*
 * Jackson fills the book fields from ObAudioBookInfo and from this class, and items is the nested
 * list of results, so each result is itself an AudioBook. playing is screen state only and is kept
 * out of JSON on both the field and the getter. getItemId turns getId() into the string that
 * LibraryItem expects, so an id of 42 gives "42".
 */
package melnevex.lib.ookbeeme.service.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
/** An audio book of the store; a search answer is an AudioBook page holding the found items and their total count. */
public class AudioBook extends ObAudioBookInfo implements LibraryItem {

    private String contentId;
    private String link;
    private String sku;
    private int totalCount;
    private List<AudioBook> items;
    @JsonIgnore
    private boolean playing;

    public String getContentId() {
        return contentId;
    }

    public String getLink() {
        return link;
    }

    public String getSku() {
        return sku;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<AudioBook> getItems() {
        return items;
    }

    @JsonIgnore
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    @JsonIgnore
    public String getItemId() {
        return String.valueOf(getId());
    }
}
