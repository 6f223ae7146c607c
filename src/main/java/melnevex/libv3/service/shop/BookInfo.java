/*
 * Jackson-read shop item, either a book or a magazine issue, with codes, names, cover, type and a
 * list of price options; JSON fields with no matching property are skipped.
 * getSubListPricesByMethod filters the price options, and parseToOlderMagazineIssueInfo copies the
 * issue fields into the older MagazineIssueInfo model.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import melnevex.lib.data.MagazineIssueInfo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BookInfo {

    private String code;
    private String name;
    private String issueName;
    private String issueCode;
    private String magazineName;
    private String magazineCode;
    private String headCode;
    private String parentCode;
    private String author;
    private String coverUrl;
    private String type;
    private int magazineType;
    private float printListPrice;
    /**
     * Starts as an empty list, so filtering still works when the JSON has no price list.
     */
    private List<PriceInfo> subListPrices = new ArrayList<PriceInfo>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getIssueName() {
        return issueName;
    }

    public String getIssueCode() {
        return issueCode;
    }

    public String getMagazineName() {
        return magazineName;
    }

    public void setMagazineName(String magazineName) {
        this.magazineName = magazineName;
    }

    public String getMagazineCode() {
        return magazineCode;
    }

    public String getHeadCode() {
        return headCode;
    }

    public String getParentCode() {
        return parentCode;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMagazineType() {
        return magazineType;
    }

    public void setMagazineType(int magazineType) {
        this.magazineType = magazineType;
    }

    public float getPrintListPrice() {
        return printListPrice;
    }

    public List<PriceInfo> getSubListPrices() {
        return subListPrices;
    }

    /**
     * Mapped by explicit name: from the is-getter alone, Jackson would look for "matureContent"
     * rather than the "isMatureContent" key.
     */
    @JsonProperty("isMatureContent")
    private boolean matureContent;

    public boolean isMatureContent() {
        return matureContent;
    }

    /**
     * Keeps the matching prices in list order in a new list, which is empty when none match. The
     * method must not be null, and a price with no method never matches. Example: prices with
     * methods A, B, A filtered by A give the first and the third.
     */
    public List<PriceInfo> getSubListPricesByMethod(String method) {
        List<PriceInfo> prices = new ArrayList<PriceInfo>();
        for (PriceInfo price : subListPrices) {
            if (method.equals(price.getMethod())) {
                prices.add(price);
            }
        }
        return prices;
    }

    public MagazineIssueInfo parseToOlderMagazineIssueInfo() {
        // Falls back to the item code when no issue code is set; author, type, print price and
        // prices are not carried over.
        MagazineIssueInfo issue = new MagazineIssueInfo(issueCode != null ? issueCode : code);
        issue.setMagazineName(magazineName);
        issue.setHeadCode(headCode);
        issue.setIssueName(issueName);
        issue.setCoverUrl(coverUrl);
        issue.setMagazineType(magazineType);
        return issue;
    }
}
