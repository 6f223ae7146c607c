/*
 * Implementers supply one reaction per answer, and no method returns a value.
 */
package melnevex.lib.ui.download;

/** The answer to the storage check before a download: give up, go on, or pause every download. */
public interface DownloadCallback {
    void onCancel();

    void onProceed();

    void onPauseDownloads();
}
