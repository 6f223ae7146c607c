/*
 * Walks every issue of every group and queues a PdfIssueReader for each one StorageManager does
 * not report as stored; only then does it start the DownloadManager queue.
 */
package melnevex.libv3.utilities;

import android.support.v4.app.FragmentActivity;

import java.util.Map;

import melnevex.lib.DownloadManager;
import melnevex.lib.PdfIssueReader;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.util.StorageManager;

/**
 * Downloads, in the background queue, the issues of the user's magazine and newspaper groups that are not on the device yet.
 */
public class AutoDownloader {
    public void start(FragmentActivity activity, Map<String, Map<String, DownloadEvent>> groups, int userId) {
        for (Map<String, DownloadEvent> group : groups.values()) {
            for (DownloadEvent issue : group.values()) {
                if (!StorageManager.getInstance().isIssueStored(issue)) {
                    // The user id goes to the reader as a string.
                    DownloadManager.getInstance().enqueue(new PdfIssueReader(String.valueOf(userId), activity, issue, null, false), false);
                }
            }
        }
        // Called once after the loops, even when nothing was queued.
        DownloadManager.getInstance().startDownloading();
    }
}
