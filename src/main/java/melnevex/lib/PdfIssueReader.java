/*
 * Runs one issue through the download queue. start finishes at once when the PDF is already on
 * disk; otherwise it starts a BookDownloader that writes to that file. On success, finish marks
 * the issue downloaded, writes its JSON to information_issue.ob in the account folder, notifies
 * the FinishListener and the DownloadItem state, and opens the reader only when the item is
 * marked. On failure it shows the message, sets Failed, calls onAbort and inserts itself back into
 * DownloadManager.
 */
package melnevex.lib;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;

import melnevex.lib.data.EpubInfo;
import melnevex.lib.net.BookDownloader;
import melnevex.lib.net.Refresh;
import melnevex.lib.net.Response;
import melnevex.lib.net.ResponseCallback;
import melnevex.lib.ui.callback.FinishListener;
import melnevex.lib.ui.download.ProgressListener;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.ui.reader.PdfReaderActivity;
import melnevex.lib.v3.util.IssuePaths;
import melnevex.lib.v3.util.StorageManager;

/**
 * A magazine or newspaper issue: downloads its PDF into the issue folder (once), records the issue in the account's
 * folder and, when marked, opens the PDF reader.
 */
public class PdfIssueReader extends DownloadItem implements ProgressListener {
    private final String database;
    private final Activity activity;
    private final DownloadEvent issue;
    private final FinishListener listener;
    /**
     * Set in start and cleared when the response arrives or on stop, so a null value means there
     * is nothing to cancel.
     */
    private BookDownloader downloader;

    /** database: the user's database name, also the name of the account's folder. */
    public PdfIssueReader(String database, Activity activity, DownloadEvent issue, FinishListener listener, boolean marked) {
        this.database = database;
        this.activity = activity;
        this.issue = issue;
        this.listener = listener;
        // The marked flag decides whether finish opens the PDF reader.
        setMarked(marked);
    }

    @Override
    public DownloadEvent getProgressView() {
        return issue;
    }

    private File getFile() {
        // The PDF's folder comes from IssuePaths under the storage root, which is a different
        // helper from the FileUtils.getIssueDir that finish uses for information_issue.ob.
        return new File(IssuePaths.getIssueDir(StorageManager.getRootDir(), issue), "issue.pdf");
    }

    @Override
    public void start() {
        // An existing file is taken as complete with no size or content check, so the download is
        // skipped.
        if (getFile().exists()) {
            finish();
            return;
        }
        // LoadPage is set before the downloader exists so the item already reports as loading.
        setState(DownloadState.LoadPage);
        downloader = new BookDownloader(issue, getFile());
        downloader.setProgressListener(this);
        downloader.setCallback(new ResponseCallback<EpubInfo>() {
            @Override
            public void onResponse(Response<EpubInfo> response) {
                // Cleared first so a later stop doesn't cancel a download that has already ended.
                downloader = null;
                if (response.isSuccess()) {
                    finish();
                } else {
                    // On failure the server's message is shown, then the state becomes Failed, the
                    // listener hears onAbort and the item is inserted into DownloadManager again.
                    Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
                    setState(DownloadState.Failed);
                    if (listener != null) {
                        listener.onAbort();
                    }
                    DownloadManager.getInstance().insertItem(PdfIssueReader.this, true);
                }
            }

            // Progress arrives through the listener set on the downloader, so this callback and
            // onRefresh stay empty.
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onRefresh(EpubInfo data, Refresh.Type type) {
            }
        });
        downloader.start(activity);
    }

    private void finish() {
        // Both flags are set before the JSON is taken, so the saved information_issue.ob records
        // the issue as fully downloaded.
        issue.setIsDownloadedCover(true);
        issue.setIsDownloadedContent(true);
        // Written plain, not through the cipher, even though the name ends in .ob.
        FileUtils.saveFile(new File(FileUtils.getIssueDir(issue, database), "information_issue.ob"),
                issue.parseToJson().toString().getBytes(), false);
        setState(DownloadState.Finished);
        markDone();
        if (listener != null) {
            listener.onFinish(issue);
        }
        // Only a marked item opens the reader. TaskQueue.add marks its task, while other items
        // keep the flag given to the constructor.
        if (getMarked()) {
            activity.startActivity(new Intent(activity, PdfReaderActivity.class).putExtra("file", getFile().getPath()));
        }
        // notifyCompletion comes last, after the listener has run and the reader may have been
        // started.
        notifyCompletion();
    }

    @Override
    public void stop() {
        // Only a running download is cancelled and moved to Stopped; stopping an idle or finished
        // item does nothing.
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
            setState(DownloadState.Stopped);
        }
    }

    @Override
    public DownloadItem resolveAlternate() {
        // A new instance with the same issue, listener and marked flag; no downloader state
        // carries over.
        return new PdfIssueReader(database, activity, issue, listener, getMarked());
    }

    @Override
    public void setMaxCoverProgress(int max) {
        // The downloader's cover progress is stored as the issue's content size and position.
        issue.setMaxContentSize(max);
    }

    @Override
    public void setCoverProgress(int progress) {
        issue.setCurrentContentSize(progress);
    }

    @Override
    public void onExtracted() {
    }
}
