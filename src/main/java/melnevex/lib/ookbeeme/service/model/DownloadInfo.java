/*
 * Keeps only url, pp and ps from the download answer; ignoreUnknown drops every other JSON field.
 * The two password parts are stored apart here, and the caller joins them.
 */
package melnevex.lib.ookbeeme.service.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** Where an owned item's file is (path relative to the base URL), its format ("epub" zipped with password pp+ps, or "pdf") and page count. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadInfo {

    private String url;
    private String pp;
    private String ps;

    public String getUrl() {
        return url;
    }

    public String getPp() {
        return pp;
    }

    public String getPs() {
        return ps;
    }
}
