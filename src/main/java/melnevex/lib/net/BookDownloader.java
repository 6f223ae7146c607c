/*
 * start hands the work to a new thread: it builds the download-info request with its own
 * JSON-capable RestTemplate, opens the address from the answer with the bearer token, and then
 * read copies the body through a part file into target. The running and cancelled flags are shared
 * by the worker, the UI thread and outside callers. The callback is called as it was set, so
 * setCallback must come before start. setProgressListener may be left unset.
 */
package melnevex.lib.net;

import android.app.Activity;

import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import melnevex.lib.app.AppContext;
import melnevex.lib.data.EpubInfo;
import melnevex.lib.ookbeeme.service.ServiceConfig;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.model.DownloadInfo;
import melnevex.lib.ookbeeme.service.model.DownloadInfoResponse;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;
import melnevex.lib.ui.download.ProgressListener;
import melnevex.lib.ui.download.event.DownloadEvent;

/**
 * Downloads an issue's file for the signed-in user: asks the back end (LibraryApi.requestDownloadInfo) for the file's
 * address and password parts, then fetches the file into target, reporting its size and progress. The answer reaches the callback on the UI
 * thread, unless cancelled.
 */
public class BookDownloader {
    private final DownloadEvent issue;
    private final File target;
    private ResponseCallback<EpubInfo> callback;
    private ProgressListener progressListener;
    /**
     * Set by start and cleared by the worker just before it posts the answer; it is volatile
     * because it is written off the caller's thread.
     */
    private volatile boolean running;
    /**
     * Set from any thread by cancel. The copy loop checks it before each read, and the posted
     * runnable checks it before calling back.
     */
    private volatile boolean cancelled;

    public BookDownloader(DownloadEvent issue, File target) {
        this.issue = issue;
        this.target = target;
    }

    public void setCallback(ResponseCallback<EpubInfo> callback) {
        this.callback = callback;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        cancelled = true;
    }

    public void start(final Activity activity) {
        running = true;
        // The base URL must resolve when open runs on the worker, so the activity's context is
        // registered here first; later calls keep the first context.
        ServiceConfig.init(activity);
        // The token is read on the calling thread and captured, so the worker uses the token that
        // was current at start.
        final String token = AppContext.getInstance().getToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response<EpubInfo> response;
                try {
                    AuthorizedRequest<DownloadInfoResponse> request = ServiceManager.getInstance().getLibraryApi()
                            .requestDownloadInfo(issue.getIssueCode());
                    RestTemplate rest = new RestTemplate();
                    // Adds Jackson's JSON converter so the back end's JSON answer can be read into
                    // DownloadInfoResponse.
                    rest.getMessageConverters().add(new MappingJacksonHttpMessageConverter());
                    request.setRestTemplate(rest);
                    DownloadInfo info = request.loadDataFromNetwork().getData();
                    HttpURLConnection file = open(info.getUrl(), token);
                    if (progressListener != null) {
                        // getContentLength is -1 when the server sends no length, and that value
                        // becomes the maximum as it is.
                        progressListener.setMaxCoverProgress(file.getContentLength());
                    }
                    // The part file is created in target's folder, so the folder must exist first.
                    target.getParentFile().mkdirs();
                    read(file);
                    // Reached only after read has moved the whole file to target; pp and ps from
                    // the answer travel with the path.
                    response = new Response<EpubInfo>(new EpubInfo(target.getPath(), info.getPp(), info.getPs()), null);
                } catch (Exception e) {
                    // Any failure, a cancel included, becomes a response with null data, so
                    // isSuccess is false and the message carries ServiceError's text.
                    response = new Response<EpubInfo>(null, "Download failed: " + ServiceError.from(e).getMessage());
                }
                // Cleared before posting, so isRunning is already false when the callback runs.
                running = false;
                final Response<EpubInfo> result = response;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread, so a cancel made after the worker finished,
                        // but before this runs, still suppresses the answer.
                        if (!cancelled) {
                            callback.onResponse(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * ServiceConfig.url gives a relative path the base URL and keeps a full URL. getResponseCode
     * sends the request, and any status other than 200 throws, so an error body is never stored as
     * the book.
     */
    private static HttpURLConnection open(String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServiceConfig.url(path)).openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection;
    }

    /**
     * Copies the answer into a part file of this download's own, reporting the bytes so far, then moves it whole to
     * target. A cancelled or broken copy is deleted and leaves target as it is, which a later download may have written.
     */
    private void read(HttpURLConnection connection) throws IOException {
        // createTempFile picks a unique name with target's name as prefix, in target's folder, so
        // two downloads of one target never share a part file.
        File part = File.createTempFile(target.getName(), ".part", target.getParentFile());
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int total = 0;
            // The cancelled test comes first, so a cancel stops the copy before the next read. For
            // example, if every read fills the 8192-byte buffer, a 20000-byte file reports 8192,
            // 16384, then 20000.
            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                if (progressListener != null) {
                    progressListener.setCoverProgress(total);
                }
            }
            in.close();
            out.close();
            // A cancelled copy must not replace target, so it fails here and the finally removes
            // the part.
            if (cancelled) {
                throw new IOException("cancelled");
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot store " + target);
            }
        } finally {
            // After a successful rename the part no longer exists and this does nothing; otherwise
            // it removes the partial copy.
            part.delete();
        }
    }
}
