/*
 * Every event has an empty default, and isCancelled returns false unless a subclass overrides it.
 * By default a listener therefore never halts a download item.
 */
package melnevex.lib.v3.audio;

/**
 * Hears a chapter download (the AudioDownloader events) and a whole audio book in the download
 * queue (the AudioBookItem events). Each listener overrides the events it needs.
 */
public abstract class AudioDownloadListener {

    public void onProgress(AudioDownloader downloader) {
    }

    public void onComplete(AudioDownloader downloader) {
    }

    public void onError(AudioDownloader downloader, int responseCode) {
    }

    public void onFailure(AudioDownloader downloader) {
    }

    public void onCancelled(AudioDownloader downloader) {
    }

    public void onQueued(AudioBookItem item) {
    }

    /**
     * Book-level progress here is the downloader's percentage for the chapter in flight, not a
     * figure across the whole book.
     */
    public void onProgress(int progress) {
    }

    public void onCompleted(AudioBookItem item) {
    }

    public void onFailed(AudioBookItem item) {
    }

    /**
     * AudioDownloadItem checks this before each chapter. Returning true ends the chain without
     * reporting a failure.
     */
    public boolean isCancelled() {
        return false;
    }
}
