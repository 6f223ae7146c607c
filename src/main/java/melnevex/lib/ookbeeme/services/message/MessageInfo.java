/*
 * One message as parsed from JSON. Only the read flag has a setter, so it is the only field
 * callers change after parsing.
 */
package melnevex.lib.ookbeeme.services.message;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageInfo {

    private int id;
    private String title;
    private String message;
    /**
     * The link text as sent; nothing here parses or checks it.
     */
    private String linkUrl;
    private boolean read;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
