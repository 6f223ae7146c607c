/*
 * Base class of empty callbacks for how a download or open ends. Subclasses override only the ones
 * they need.
 */
package melnevex.lib.ui.callback;

import melnevex.lib.ui.download.event.DownloadEvent;

/**
 * How an item's download or open ends. The shelf, the readers and the openers name the same events differently:
 * a listener overrides the names it uses, and onFinish/onAbort reach all of them.
 */
public abstract class FinishListener {
    public void onStarted() {
    }

    public void onDownloaded(DownloadEvent event) {
    }

    public void onFinished(DownloadEvent event) {
    }

    public void onFailed() {
    }

    public void onCancelled() {
    }

    /**
     * Calls onDownloaded before onFinished with the same event, so a listener overriding both sees
     * them in that order.
     */
    public void onFinish(DownloadEvent event) {
        onDownloaded(event);
        onFinished(event);
    }

    /**
     * Runs onCancelled first, then onFailed.
     */
    public void onAbort() {
        onCancelled();
        onFailed();
    }
}
