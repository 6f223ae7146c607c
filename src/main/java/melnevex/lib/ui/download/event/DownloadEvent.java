/*
 * Describes an issue and carries mutable download state. Setters record current and maximum sizes
 * and done flags for the cover and the content, and parseToJson turns the whole item into JSON.
 */
package melnevex.lib.ui.download.event;

import org.json.JSONObject;

/** An issue as a download item: what it is and how far its cover and content downloads are. */
public interface DownloadEvent {
    String getIssueCode();

    String getMagazineCode();

    String getMagazineName();

    String getName();

    String getTitle();

    String getAuthor();

    String getCoverUrl();

    int getMagazineIssueType();

    boolean isEpubFormat();

    boolean isDownloadedCover();

    boolean isDownloadedContent();

    /**
     * Percentages are read apart from the sizes set below, and the implementer decides how they
     * are derived.
     */
    int getCurrentCoverPercent();

    int getCurrentContentPercent();

    void setCurrentCoverSize(int size);

    void setMaxCoverSize(int size);

    void setCurrentContentSize(int size);

    void setMaxContentSize(int size);

    void setIsDownloadedCover(boolean downloaded);

    void setIsDownloadedContent(boolean downloaded);

    JSONObject parseToJson();
}
