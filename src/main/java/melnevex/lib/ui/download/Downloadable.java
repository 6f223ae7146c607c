/*
 * A queue entry pairs its DownloadEvent with start and stop controls, and reports through isDone
 * whether it has finished.
 */
package melnevex.lib.ui.download;

import melnevex.lib.ui.download.event.DownloadEvent;

/** An item of the download queue: the issue it fetches, and its start and stop. */
public interface Downloadable {
    DownloadEvent getIssue();

    boolean isDone();

    void start();

    void stop();
}
