package melnevex.lib.ookbeeme.service.request.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** An issue as the catalogue describes it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueDetails {

    private String code;
    private String smallTitle;
    private String coverImageUrl;
    private String issueDate;
    private String magazineCode;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSmallTitle() {
        return smallTitle;
    }

    public void setSmallTitle(String smallTitle) {
        this.smallTitle = smallTitle;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getMagazineCode() {
        return magazineCode;
    }

    public void setMagazineCode(String magazineCode) {
        this.magazineCode = magazineCode;
    }
}
