/*
 * Promotion data parsed from JSON and exposed through PromotionShareContent, so share code can
 * work with the interface alone. Callers get no setters, and each field stays null when the JSON
 * omits it.
 */
package melnevex.lib.ookbeeme.service.response;

import java.io.Serializable;

import melnevex.lib.ookbeeme.service.promotion.PromotionShareContent;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** A "share to get the book" promotion: the book given and what the share shows. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookPromotion implements PromotionShareContent, Serializable {

    private String name;
    private String description;
    private String caption;
    /**
     * Kept as a String, while ObFacebookShareHandler.share takes a Uri, so a caller must parse it
     * first. The caption has no matching parameter there.
     */
    private String shareLink;
    private String pictureUrl;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public String getShareLink() {
        return shareLink;
    }

    @Override
    public String getPictureUrl() {
        return pictureUrl;
    }
}
