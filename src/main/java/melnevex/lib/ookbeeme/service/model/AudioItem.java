/*
 * LibraryItem whose string id is set through setId and returned as given by getItemId, while
 * AudioBook converts its id into a string. getItemTitle and getTitle both return the same title
 * field; authorName and coverUrl are only stored here.
 */
package melnevex.lib.ookbeeme.service.model;

/** The audio book a detail screen buys, adds or launches. */
public class AudioItem implements LibraryItem {

    private String id;
    private String title;
    private String authorName;
    private String coverUrl;

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    @Override
    public String getItemId() {
        return id;
    }

    public String getItemTitle() {
        return title;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
