package melnevex.lib.ookbeeme.service.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioBookDetail extends AudioCatalogBookInfo {

    private float fileSize;
    private String productId;
    private String releaseDate;
    private String description;
    private float size;
    private String sizeUnit;
    private String narratorName;
    private String narratorWidgetId;
    private List<String> authorWidgetIds;
    private String publisherName;
    private String publisherWidgetId;
    private String distributorName;
    private String distributorWidgetId;
    private String categoryName;
    private List<String> categoryWidgetIds;
    private String coverUrl;
    private String authorLine;
    private double rating;
    private String publisherInfo;
    private String copyright;
    private long duration;
    private String sampleUrl;
    private String sku;

    public float getFileSize() {
        return fileSize;
    }

    public void setFileSize(float fileSize) {
        this.fileSize = fileSize;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public String getSizeUnit() {
        return sizeUnit;
    }

    public void setSizeUnit(String sizeUnit) {
        this.sizeUnit = sizeUnit;
    }

    public String getNarratorName() {
        return narratorName;
    }

    public void setNarratorName(String narratorName) {
        this.narratorName = narratorName;
    }

    public String getNarratorWidgetId() {
        return narratorWidgetId;
    }

    public void setNarratorWidgetId(String narratorWidgetId) {
        this.narratorWidgetId = narratorWidgetId;
    }

    public List<String> getAuthorWidgetIds() {
        return authorWidgetIds;
    }

    public void setAuthorWidgetIds(List<String> authorWidgetIds) {
        this.authorWidgetIds = authorWidgetIds;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getPublisherWidgetId() {
        return publisherWidgetId;
    }

    public void setPublisherWidgetId(String publisherWidgetId) {
        this.publisherWidgetId = publisherWidgetId;
    }

    public String getDistributorName() {
        return distributorName;
    }

    public void setDistributorName(String distributorName) {
        this.distributorName = distributorName;
    }

    public String getDistributorWidgetId() {
        return distributorWidgetId;
    }

    public void setDistributorWidgetId(String distributorWidgetId) {
        this.distributorWidgetId = distributorWidgetId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<String> getCategoryWidgetIds() {
        return categoryWidgetIds;
    }

    public void setCategoryWidgetIds(List<String> categoryWidgetIds) {
        this.categoryWidgetIds = categoryWidgetIds;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getAuthorLine() {
        return authorLine;
    }

    public void setAuthorLine(String authorLine) {
        this.authorLine = authorLine;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public String getPublisherInfo() {
        return publisherInfo;
    }

    public void setPublisherInfo(String publisherInfo) {
        this.publisherInfo = publisherInfo;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public void setSampleUrl(String sampleUrl) {
        this.sampleUrl = sampleUrl;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }
}
