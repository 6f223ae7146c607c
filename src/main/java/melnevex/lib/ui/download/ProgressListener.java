/*
 * Takes a maximum and a current value for a progress bar, plus an extraction notice.
 */
package melnevex.lib.ui.download;

/** Hears a book download's progress in bytes, and its extraction. */
public interface ProgressListener {
    void setMaxCoverProgress(int max);

    void setCoverProgress(int progress);

    void onExtracted();
}
