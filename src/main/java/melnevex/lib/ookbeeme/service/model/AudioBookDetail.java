/*
 * Full store detail of one audio book, parsed from the data of AudioBookDetailResponse on top of
 * the catalogue fields it inherits from AudioCatalogBookInfo. All fields are read-only through
 * getters, and any field absent from the JSON keeps its Java default: null for text and lists, 0
 * for numbers.
 */
package melnevex.lib.ookbeeme.service.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioBookDetail extends AudioCatalogBookInfo {

    /**
     * fileSize, and size with sizeUnit, are separate JSON values; nothing here converts one into
     * the other, so a display has to choose which one to show.
     */
    private float fileSize;
    private String productId;
    private String releaseDate;
    private String description;
    private float size;
    private String sizeUnit;
    private String narratorName;
    /**
     * Each single name has a matching widget id. Authors and categories come as lists of ids,
     * while their names come as the single authorLine and categoryName strings.
     */
    private String narratorWidgetId;
    private List<String> authorWidgetIds;
    private String publisherName;
    private String publisherWidgetId;
    private String distributorName;
    private String distributorWidgetId;
    private String categoryName;
    private List<String> categoryWidgetIds;
    /**
     * This class's own cover field, kept next to the inherited imageUrl; both hold whatever was
     * sent.
     */
    private String coverUrl;
    private String authorLine;
    private double rating;
    private String publisherInfo;
    private String copyright;
    private long duration;
    private String sampleUrl;
    /**
     * Separate from productId and from the inherited googlePlayProductId; each is read from its
     * own JSON field.
     */
    private String sku;

    public float getFileSize() {
        return fileSize;
    }

    public String getProductId() {
        return productId;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getDescription() {
        return description;
    }

    public float getSize() {
        return size;
    }

    public String getSizeUnit() {
        return sizeUnit;
    }

    public String getNarratorName() {
        return narratorName;
    }

    public String getNarratorWidgetId() {
        return narratorWidgetId;
    }

    public List<String> getAuthorWidgetIds() {
        return authorWidgetIds;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public String getPublisherWidgetId() {
        return publisherWidgetId;
    }

    public String getDistributorName() {
        return distributorName;
    }

    public String getDistributorWidgetId() {
        return distributorWidgetId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<String> getCategoryWidgetIds() {
        return categoryWidgetIds;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getAuthorLine() {
        return authorLine;
    }

    public double getRating() {
        return rating;
    }

    public String getPublisherInfo() {
        return publisherInfo;
    }

    public String getCopyright() {
        return copyright;
    }

    public long getDuration() {
        return duration;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public String getSku() {
        return sku;
    }
}
