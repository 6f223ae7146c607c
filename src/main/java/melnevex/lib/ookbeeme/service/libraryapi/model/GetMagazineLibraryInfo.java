/*
 * One owned item from the magazine library response, bound by Jackson field by field from the JSON
 * keys named in the annotations. It covers the item's identity (id, code, headCode), series
 * placement, cover, format, dates, audio details such as narrator and duration, and flags for
 * removal and mature content. Apart from id and hash, which have setters, values are only read
 * after parsing.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetMagazineLibraryInfo {

    /**
     * Primitive fields such as id, bookSeriesOrder, contentRevision and duration stay 0, and the
     * booleans stay false, when their key is missing from the JSON.
     */
    @JsonProperty("id")
    private int id;
    @JsonProperty("bookSeriesOrder")
    private int bookSeriesOrder;
    /**
     * Bound to the JSON key "isRemove"; read through isRemove().
     */
    @JsonProperty("isRemove")
    private boolean isRemove;
    @JsonProperty("coverUrl")
    private String coverUrl;
    @JsonProperty("readDirection")
    private int readDirection;
    /**
     * Dates arrive as text and are not parsed here; purchaseDate and issueDate stay in whatever
     * form the server sends.
     */
    @JsonProperty("purchaseDate")
    private String purchaseDate;
    @JsonProperty("name")
    private String name;
    @JsonProperty("displayName")
    private String displayName;
    /**
     * Item type comes as a string, unlike the int itemType in CustomShelfInfo.
     */
    @JsonProperty("itemType")
    private String itemType;
    @JsonProperty("contentRevision")
    private int contentRevision;
    @JsonProperty("code")
    private String code;
    @JsonProperty("bookSeriesName")
    private String bookSeriesName;
    @JsonProperty("headCode")
    private String headCode;
    @JsonProperty("bookSeriesCode")
    private String bookSeriesCode;
    @JsonProperty("issueDate")
    private String issueDate;
    @JsonProperty("hash")
    private String hash;
    @JsonProperty("defaultFormat")
    private String defaultFormat;
    @JsonProperty("author")
    private String author;
    @JsonProperty("narrator")
    private String narrator;
    @JsonProperty("duration")
    private int duration;
    @JsonProperty("isMatureContent")
    private boolean isMatureContent;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHeadCode() {
        return headCode;
    }

    public String getItemType() {
        return itemType;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getContentRevision() {
        return contentRevision;
    }

    public boolean isRemove() {
        return isRemove;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getDefaultFormat() {
        return defaultFormat;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getBookSeriesName() {
        return bookSeriesName;
    }

    public String getBookSeriesCode() {
        return bookSeriesCode;
    }

    public int getBookSeriesOrder() {
        return bookSeriesOrder;
    }

    public String getAuthor() {
        return author;
    }

    public int getReadDirection() {
        return readDirection;
    }

    public String getNarrator() {
        return narrator;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isMatureContent() {
        return isMatureContent;
    }
}
