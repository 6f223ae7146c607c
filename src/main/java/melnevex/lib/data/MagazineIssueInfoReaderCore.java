/*
 * Tracks the cover and content download sizes and flags of one issue, and reports each change to
 * one listener along with the shelf position it was given. Sizes are stored as raw numbers and
 * turned into percentages only when read. Set the position and the listener before downloading,
 * and set each maximum before its current size, because only changes to current sizes and to the
 * flags send a report.
 */
package melnevex.lib.data;

import org.json.JSONObject;

import java.util.Date;

import melnevex.lib.ui.callback.DownloadProgressListener;
import melnevex.lib.ui.download.event.DownloadEvent;

/**
 * An issue as the reader and the download queue see it: what the issue is (subclasses) and how far its cover
 * and content downloads are (here). Progress changes are reported to the shelf row that started the download.
 */
public abstract class MagazineIssueInfoReaderCore implements DownloadEvent {
    private int currentCoverSize;
    private int maxCoverSize;
    private int currentContentSize;
    private int maxContentSize;
    private boolean downloadedCover;
    private boolean downloadedContent;
    /**
     * Stays 0 until setCurrentLibraryItemPos is called.
     */
    private int currentLibraryItemPos;
    /**
     * Holds only one listener; setting another replaces it, and null stops the reports.
     */
    private DownloadProgressListener progressListener;

    public abstract String getDisplayTitleReader();

    public abstract int getKind();

    public abstract boolean isSample();

    public abstract boolean isInvert();

    public abstract JSONObject parseToJson();

    public abstract Date getIssuePublishDate();

    public abstract Date getIssueAddedToLibraryDate();

    public void setCurrentLibraryItemPos(int position) {
        currentLibraryItemPos = position;
    }

    public void setProgressDownloadCoverListener(DownloadProgressListener listener) {
        progressListener = listener;
    }

    private void progressChanged() {
        if (progressListener != null) {
            progressListener.onProgress(currentLibraryItemPos);
        }
    }

    private static int percent(int current, int max) {
        // Integer percentage, rounded down: 512 of 2048 gives 25. A maximum of 0 or less gives 0
        // instead of dividing by zero.
        return max > 0 ? current * 100 / max : 0;
    }

    public int getCurrentCoverPercent() {
        return percent(currentCoverSize, maxCoverSize);
    }

    public int getCurrentContentPercent() {
        return percent(currentContentSize, maxContentSize);
    }

    public boolean isDownloadedCover() {
        return downloadedCover;
    }

    public boolean isDownloadedContent() {
        return downloadedContent;
    }

    public void setCurrentCoverSize(int size) {
        currentCoverSize = size;
        progressChanged();
    }

    /**
     * Sends no report; the listener sees the new maximum at the next size or flag change.
     */
    public void setMaxCoverSize(int size) {
        maxCoverSize = size;
    }

    public void setCurrentContentSize(int size) {
        currentContentSize = size;
        progressChanged();
    }

    public void setMaxContentSize(int size) {
        maxContentSize = size;
    }

    public void setIsDownloadedCover(boolean downloaded) {
        downloadedCover = downloaded;
        progressChanged();
    }

    public void setIsDownloadedContent(boolean downloaded) {
        downloadedContent = downloaded;
        progressChanged();
    }
}
