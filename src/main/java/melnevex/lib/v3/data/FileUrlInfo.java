/*
 * Holds a file id and its primary URL read from JSON by Jackson; unknown properties in the input
 * are skipped instead of failing the parse.
 */
package melnevex.lib.v3.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileUrlInfo {
    @JsonProperty("FileId")
    private String fileId;

    @JsonProperty("PrimaryUrl")
    private String primaryUrl;

    public String getFileId() {
        return fileId;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }
}
