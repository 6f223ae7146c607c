/*
 * Keeps the widget's link URL and derives the audio id from it, falling back to the inherited id
 * when there is no link.
 */
package melnevex.lib.ookbeeme.service.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** An audio book of a store widget; its id ends its link URL (".../audio/<id>" or "...?id=<id>"). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObAudioBookInfo extends AudioCatalogBookInfo {

    private String linkUrl;

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    /**
     * Takes what follows the later of the last '/' and the last '='. So "a/audio/123" gives "123"
     * and "a?id=45" gives "45". A link with neither character gives max(-1,-1)+1 = 0, so the whole
     * link is returned.
     */
    public String getAudioIdFromLinkUrl() {
        return linkUrl == null ? String.valueOf(getId()) : linkUrl.substring(Math.max(linkUrl.lastIndexOf('/'), linkUrl.lastIndexOf('=')) + 1);
    }
}
