/*
 * Plain data read from the catalogue's JSON. Fields the JSON lacks stay null, and issueDate is
 * kept as the text that was sent, without parsing.
 */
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

    public String getSmallTitle() {
        return smallTitle;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getMagazineCode() {
        return magazineCode;
    }
}
