package melnevex.lib.ookbeeme.service.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** Where an owned item's file is (path relative to the base URL), its format ("epub" zipped with password pp+ps, or "pdf") and page count. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadInfo {

    private String url;
    private String format;
    private String pp;
    private String ps;
    private int pages;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPp() {
        return pp;
    }

    public void setPp(String pp) {
        this.pp = pp;
    }

    public String getPs() {
        return ps;
    }

    public void setPs(String ps) {
        this.ps = ps;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }
}
