/*
 * Callback that receives int positions as a download advances, plus a finish call.
 */
package melnevex.lib.ui.callback;

public interface DownloadProgressListener {
    void onProgress(int position);

    void onFinished();
}
