package melnevex.lib.ookbeeme.service.response;

import java.io.Serializable;

import melnevex.lib.ookbeeme.service.promotion.PromotionShareContent;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** A "share to get the book" promotion: the book given and what the share shows. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookPromotion implements PromotionShareContent, Serializable {

    private int id;
    private String bookCode;
    private String name;
    private String description;
    private String caption;
    private String shareLink;
    private String pictureUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBookCode() {
        return bookCode;
    }

    public void setBookCode(String bookCode) {
        this.bookCode = bookCode;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    @Override
    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
