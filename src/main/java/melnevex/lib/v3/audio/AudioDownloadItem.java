/*
 * Downloads an audio book's stored chapters one at a time through the shared AudioDownloader.
 * start loads the chapter records, and downloadNext picks the first chapter not flagged
 * downloaded. Each completion flags and saves that chapter, then loops back on the main thread.
 * The item ends as Finished when no chapter is left, or as Failed on an error, and reports either
 * end to its listener and to the queue. Progress events pass straight through from the downloader.
 */
package melnevex.lib.v3.audio;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import melnevex.lib.DownloadItem;
import melnevex.lib.ookbeeme.service.ServiceContext;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

/**
 * An audio book in the download queue: fetches its stored chapters one after the other, each
 * resuming a partial file.
 */
public class AudioDownloadItem extends DownloadItem implements AudioBookItem {

    private final FragmentActivity activity;
    private final UserLibraryInfo info;
    private final AudioDownloadListener listener;
    /**
     * Completion and failure callbacks are posted through this main-thread handler, so chapter
     * records change and the next download starts on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until start loads it. getTotalCount returns 0 before then, but getLoadedCount needs
     * start to have run first.
     */
    private List<ObAudioChapterData> chapters;
    /**
     * The chapter record being fetched, which the completion callback flags as downloaded. It is
     * null after the last chapter is done.
     */
    private ObAudioChapterData loading;

    public AudioDownloadItem(FragmentActivity activity, UserLibraryInfo info, AudioDownloadListener listener) {
        this.activity = activity;
        this.info = info;
        this.listener = listener;
    }

    @Override
    public String getIssueCode() {
        return info.getIssueCode();
    }

    @Override
    public int getMagazineIssueType() {
        return info.getMagazineIssueType();
    }

    @Override
    public DownloadEvent getProgressView() {
        return info;
    }

    @Override
    public DownloadItem resolveAlternate() {
        // A fresh item for the same book and listener. It has no chapter list yet and loads one
        // again when started.
        return new AudioDownloadItem(activity, info, listener);
    }

    @Override
    public void start() {
        // Clears an earlier stop, so a restarted item goes on fetching.
        cancelled = false;
        setState(DownloadState.Prepare);
        // Loads the stored chapter records for the signed-in user's copy of this book, on the
        // calling thread.
        chapters = ObAudioUserData.find(ServiceContext.getInstance().getSession().getAccount().getUser().getId(),
                info.getAudioBookID(), activity).getChapters(activity);
        // The listener hears onQueued before the first chapter is fetched, and it can still cancel
        // through isCancelled before downloadNext checks.
        listener.onQueued(this);
        downloadNext();
    }

    @Override
    public void stop() {
        cancelled = true;
        // The cancelled flag makes downloadNext, and any failure that arrives late, do nothing
        // after this.
        AudioDownloader.getInstance().cancel();
        setState(DownloadState.Stopped);
    }

    @Override
    public int getLoadedCount() {
        int count = 0;
        // Counts records flagged downloaded, not complete files on disk.
        for (ObAudioChapterData chapter : chapters) {
            if (chapter.isDownloaded()) count++;
        }
        return count;
    }

    @Override
    public int getTotalCount() {
        return chapters == null ? 0 : chapters.size();
    }

    private void downloadNext() {
        // A stop from this item or from its listener ends the chain quietly, with neither a
        // Finished nor a Failed state.
        if (cancelled || listener.isCancelled()) {
            return;
        }
        loading = null;
        // Scans from the front every time, so a restart resumes at the first unfinished chapter.
        // With chapters 1 and 2 flagged and 3 not, chapter 3 is fetched.
        for (ObAudioChapterData chapter : chapters) {
            if (!chapter.isDownloaded()) {
                loading = chapter;
                break;
            }
        }
        // Also reached at once when every chapter was already flagged or the list is empty.
        if (loading == null) {
            markDone();
            setState(DownloadState.Finished);
            listener.onCompleted(this);
            notifyCompletion();
            return;
        }
        ObAudioChapter chapter = loading.toObAudioChapter();
        // Creates the book's folder before the downloader writes into it.
        chapter.getFile().getParentFile().mkdirs();
        // A bad URL or any error while setting up or starting the transfer fails the whole item,
        // not just this chapter.
        try {
            AudioDownloader downloader = AudioDownloader.getInstance();
            downloader.prepare(new URL(chapter.getUrl()), chapter);
            downloader.startWithListener(chapterListener);
            setState(DownloadState.LoadPage);
            downloader.resumeDownload();
        } catch (Exception e) {
            fail();
        }
    }

    private void fail() {
        setState(DownloadState.Failed);
        listener.onFailed(this);
        notifyCompletion();
    }

    private final AudioDownloadListener chapterListener = new AudioDownloadListener() {
        @Override
        public void onProgress(AudioDownloader downloader) {
            listener.onProgress(downloader.getProgressPercent());
        }

        @Override
        public void onComplete(AudioDownloader downloader) {
            // Posted, so the flag is saved and the next chapter starts on the main thread. A
            // failed save throws IllegalStateException there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loading.setDownloaded(true);
                    loading.save(activity);
                    downloadNext();
                }
            });
        }

        // Any other code, such as 404, goes to onFailure and fails the whole item.
        @Override
        public void onError(AudioDownloader downloader, int responseCode) {
            // A read error on a 200/206 reply is retried by the downloader itself.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) onFailure(downloader);
        }

        @Override
        public void onFailure(AudioDownloader downloader) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A failure that arrives after stop is dropped, so a stopped item is not
                    // turned into Failed.
                    if (!cancelled) fail();
                }
            });
        }
    };
}
