/*
 * Abstract base for one download entry. It holds the flags and the current DownloadState that the
 * download manager reads and changes, and it forwards completion to a single callback. Subclasses
 * supply the DownloadEvent view and the alternate instance used after a cancel. start and stop
 * come from the Downloadable contract. getIssue and getEvent both return getProgressView, so the
 * manager's issue-code matching depends on the subclass's event.
 */
package melnevex.lib;

import android.util.Log;

import melnevex.lib.ui.download.Downloadable;
import melnevex.lib.ui.download.event.DownloadEvent;

public abstract class DownloadItem implements Downloadable {

    /**
     * Set when an item is pushed to the front. While the current item is marked, a completion does
     * not advance the queue on its own.
     */
    private boolean marked;
    private boolean done;
    /**
     * When the queue head has this set, the manager starts resolveAlternate() instead of the head.
     */
    protected boolean cancelled;

    protected DownloadListener downloadListener;
    private DownloadManager.CompletionCallback completionListener;
    private DownloadState state = DownloadState.Idle;

    public boolean getMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }
    public boolean isCancelled(){
        return cancelled;
    }
    public boolean isSameIssue(Downloadable item) {
        // Matches by issue code, not by instance. A null argument gives false, but the argument's
        // issue code must not be null or equals would be called on null.
        return item != null && item.getIssue().getIssueCode().equals(getIssue().getIssueCode());
    }

    public void setCompletionListener(DownloadManager.CompletionCallback listener) {
        completionListener = listener;
    }

    /**
     * Does nothing when no listener is set. The manager installs its internal callback, which may
     * advance the queue.
     */
    protected void notifyCompletion() {
        if (completionListener != null) {
            completionListener.onComplete();
        }
    }

    public DownloadState getState() {
        return state;
    }

    public void setState(DownloadState state) {
        this.state = state;
        // Logs the constant name, not the display label that toString returns.
        Log.d("LYu.StateV", state.name());
    }

    public void markDone() {
        done = true;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    /**
     * The manager calls setCompletionListener and start on the result straight away, so it must
     * not be null.
     */
    public abstract DownloadItem resolveAlternate() ;// in case of cancelled download, this is an alternative instance

    public abstract DownloadEvent getProgressView();

    @Override
    public DownloadEvent getIssue() {
        return getProgressView();
    }

    public DownloadEvent getEvent() {
        return getProgressView();
    }

    /** Stops the item so that it can wait paused and start again later. */
    public void reset() {
        stop();
    }

    /**
     * Returns 0 unless a subclass overrides it, and so does getTotalCount.
     */
    public int getLoadedCount() {
        return 0;
    }

    public int getTotalCount() {
        return 0;
    }

    /**
     * Each state carries a display label and a numeric code. toString returns the label, so string
     * concatenation shows text like "Loading Page..", while name() gives the constant name.
     */
    public enum DownloadState {
        Idle("", 0), Prepare("Preparing..", 1), CheckStore("CheckedStorage..", 9),
        LoadCover("Loading Cover..", 2), LoadPlist("Loading Plist..", 3),
        LoadPage("Loading Page..", 4), Extract_EPUB("Extracting..", 5), LoadInteractive(
        "Loading Interactive..", 6), Finished("Finished.", 7), Stopped("Stopped.", 8), Failed("Download Failed", 9);

        private String label;
        private int code;

        DownloadState(String theLabel, int code) {
            label = theLabel;
            this.code = code;
        }
        public String toString() {
            return label;
        }
    }
}
