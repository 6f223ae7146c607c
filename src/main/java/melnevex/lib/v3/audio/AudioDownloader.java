/*
 * Downloads one playlist item's audio over HTTP into that item's local file, and reports progress,
 * completion, errors and cancellation to listeners and to an optional callback. When bytes are
 * already on disk it resumes with a Range request. One shared instance is used in this order:
 * prepare sets the URL and target file, startWithListener installs a single listener and marks the
 * active request, and startDownload opens the connection in a background AsyncTask. The streams,
 * the connection and the flags are fields that the caller's thread and that task both use.
 */
package melnevex.lib.v3.audio;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import java.net.HttpURLConnection;

import melnevex.lib.v3.audio.player.playlist.AudioPlaylist;

public class AudioDownloader {

	private URL url;
	/**
	 * requestedItem is the item prepare last set, and activeRequest is the item startWithListener
	 * last marked. startDownload compares the two to decide whether errors reach the listeners.
	 */
	private AudioPlaylist requestedItem, activeRequest;
	private File file;
	private long totalSize;
	/**
	 * Volatile because the worker's read loop checks it while closeStreams can clear it from
	 * another thread.
	 */
	private volatile boolean isDownloading = false;
	private boolean isComplete = false;
	private long downloadedBytes;
	private InputStream inputStream;
	private FileOutputStream outputStream;
	private byte[] buffer;
	private int bufferSize = 1024;
	private static AudioDownloader instance;
	private HttpURLConnection connection;
	private ArrayList<AudioDownloadListener> listeners = new ArrayList<AudioDownloadListener>();
	/**
	 * The read loop checks this between chunks, so cancel stops a running download after its
	 * current read, not mid-read.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the bytes already in the file when a download starts; above zero, it becomes the start
	 * of the Range header.
	 */
	private long existingLength = 0;
	private AudioDownloadCallback callback;
	private AsyncTask<Void, Void, Integer> downloadTask;
	/**
	 * Static, so every task started here shares one thread and the tasks run in the order they
	 * were started.
	 */
	private static final Executor taskExecutor = Executors.newSingleThreadExecutor();
	/**
	 * False when the download in progress is not for the item last prepared; notifyError and
	 * notifyFailure then stay silent.
	 */
	private boolean isCurrentItem = true;

	private AudioDownloader() {
	}

	/**
	 * Created lazily and synchronized, so concurrent first calls still share one instance.
	 */
	public static synchronized AudioDownloader getInstance() {
		if (instance == null) {
			instance = new AudioDownloader();
		}
		return instance;
	}

	/**
	 * Reads the length from disk on every call, so it counts bytes written by earlier runs too,
	 * and it overwrites existingLength. Needs prepare first, because file is set there.
	 */
	public long getDownloadedLength() {
		existingLength = file.length();
		return existingLength;
	}

	/**
	 * Clearing isDownloading first makes the read loop stop at its next check. Any exception is
	 * swallowed, including the one from a null connection before the first request.
	 */
	private void closeStreams() {
		try {
			isDownloading = false;
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
			connection.disconnect();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Raises the cancel flag for any running download before switching target. The file and size
	 * come from the playlist item, and totalSize is the divisor in getProgressPercent.
	 */
	public void prepare(URL url, AudioPlaylist audio) {
		this.cancel();
		this.url = url;
		this.requestedItem = audio;
		this.file = requestedItem.getFile();
		this.totalSize = requestedItem.getSize();
	}

	/**
	 * Closes whatever is running, leaves exactly the given listener registered, then marks the
	 * prepared item as the active request.
	 */
	public void startWithListener(AudioDownloadListener listener) {
		closeStreams();
		removeAllListeners();
		addListener(listener);
		activeRequest = requestedItem;
	}

	public void notifyCancelled() {
		for (AudioDownloadListener listener : listeners) {
			listener.onCancelled(this);
		}
	}

	public void resumeDownload() {
		startDownload(true);
	}

	/**
	 * resume true keeps the bytes on disk and asks only for the rest; false empties the file
	 * first. A second call for the same item while it is still downloading does nothing.
	 */
	public void startDownload(final boolean resume) {
		if (activeRequest == null)
			activeRequest = requestedItem;
		if (activeRequest == requestedItem) {
			if (isDownloading) {
				Log.d("jdoe.Audio", "noting to do coz same file is downloading");
				return;
			}
			isCurrentItem = true;
		} else {
			isCurrentItem = false;
		}
		Log.d("rroe.Audio", "onDownloading");
		isDownloading = true;
		cancelled = true;
		existingLength = 0;
		// Example: a 4096-byte file with resume true gives existingLength 4096 and the header
		// bytes=4096-. With resume false the file is recreated empty and no Range is sent.
		if (file.exists()) {
			if (!resume) {
				try {
					file.delete();
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			existingLength = file.length();
			downloadedBytes = existingLength;
		} else {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Disconnects the previous connection and cancels its task. On the first call both are
		// null, and the exception is ignored.
		try {
			connection.disconnect();
			if (!downloadTask.isCancelled())
				downloadTask.cancel(true);
		} catch (Exception ignored) {
		}
		downloadTask = new AsyncTask<Void, Void, Integer>() {
			boolean hasError = false;

			// Runs on the main thread once for each publishProgress call, so onProgress reaches
			// listeners there. Complete, error and failure are reported from the worker thread
			// instead.
			@Override
			protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
				try {
					notifyProgress();
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}

			}

			@Override
			protected Integer doInBackground(Void... params) {
				int responseCode = 0;
				try {
					Log.d("Download.Audio", "Just Download It(" + url.toString() + ")");
					connection = (HttpURLConnection) url.openConnection();
					if (existingLength > 0) {
						String rangeHead = "bytes=" + existingLength + "-";
						Log.d("Download.Audio", "Resume (" + rangeHead + ")");
						connection.setRequestProperty("Range", rangeHead);
					}
					responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
						Log.d("Download.Audio", "Response - " + responseCode);
						inputStream = connection.getInputStream();
						// A 206 reply is appended after the bytes already in the file; a 200 reply is
						// the whole file and replaces them.
						if (responseCode == HttpURLConnection.HTTP_OK) downloadedBytes = 0;
						outputStream = new FileOutputStream(file, responseCode == HttpURLConnection.HTTP_PARTIAL);
						buffer = new byte[bufferSize];
						byte[] chunk = new byte[bufferSize];
						long resumeOffset = downloadedBytes;
						isDownloading = true;
						cancelled = false;
						long totalByte = 0;
						try {
							long bytesRead;
							// read returns -1 at end of stream. The loop also ends once
							// closeStreams clears isDownloading or cancel sets cancelled.
							while ((bytesRead = inputStream.read(chunk)) > 0 && isDownloading && !cancelled) {
								totalByte += bytesRead;
								writeChunk(chunk, bytesRead, totalByte, resumeOffset);
								// downloadedBytes counts from the resume point, while totalByte
								// counts only the bytes of this response.
								downloadedBytes = downloadedBytes + bytesRead;
								publishProgress();
								// the resume offset is only passed with the first chunk
								resumeOffset = 0;
							}
						} catch (Exception ex) {
							Log.d("Download.Audio", "While Error");
							hasError = true;
							ex.printStackTrace();
						}
						Log.d("Download.Audio", "Out of while");
						closeStreams();
						if (cancelled) {
							Log.d("Download.Audio", "Stop!");
							notifyCancelled();
						} else {
							Log.d("Download.Audio", "Finish!");
							if (!hasError) {
								isComplete = true;
								notifyComplete();
							} else {
								// After a read error the code is reported and a resuming download
								// is queued. It runs once this task ends and continues from the
								// file's current length.
								notifyError(responseCode);
								resumeDownload();
							}
						}
					} else if (responseCode == 416) {
						// range not satisfiable: the file is already complete
						isComplete = true;
						notifyComplete();
						return null;
					} else {
						// Any other status is only reported to the listeners; nothing is retried.
						Log.d("Download.Audio", "Response : " + responseCode);
						notifyError(responseCode);
					}
				} catch (Exception e) {
					// An exception after the last byte still counts as complete when the file has
					// reached the reported size, and then no failure is reported.
					if (getProgressPercent() == 100) {
						isComplete = true;
						notifyComplete();
					} else {
						notifyFailure();
					}
					Log.d("Download.Audio", "You are just not there yet");
					e.printStackTrace();
					closeStreams();
				} finally {
					isDownloading = false;
				}

				return responseCode;
			}
		};
		// Runs on the downloader's own single thread rather than the serial default, so it does not
		// wait behind other AsyncTasks, and it starts only once the earlier task has ended: the two
		// never share the streams or the cancel flag.
		downloadTask.executeOnExecutor(taskExecutor);
	}

	/**
	 * Writes only the first bytesRead bytes, because a read can fill the buffer partly. It is
	 * protected, so a subclass can override it and use the running total and the first chunk's
	 * offset.
	 */
	protected void writeChunk(byte[] chunk, long bytesRead, long totalByte, long resumeOffset) throws Exception {
		outputStream.write(chunk, 0, (int) bytesRead);
	}

	public void addListener(AudioDownloadListener listener) {
		listeners.add(listener);
	}

	public boolean removeListener(AudioDownloadListener listener) {
		return listeners.remove(listener);
	}

	public void removeAllListeners() {
		listeners.clear();
	}

	public void notifyComplete() {
		for (AudioDownloadListener listener : listeners) {
			listener.onComplete(this);
		}
		if (callback != null) {
			callback.onComplete(requestedItem);
		}
	}

	public void notifyProgress() {
		for (AudioDownloadListener listener : listeners) {
			listener.onProgress(this);
		}
		if (callback != null) {
			callback.onProgress(requestedItem);
		}
	}

	/**
	 * Reported only for the current item, and the callback never receives errors.
	 */
	public void notifyError(int responseCode) {
		if (isCurrentItem) {
			for (AudioDownloadListener listener : listeners) {
				listener.onError(this, responseCode);
			}
		}
	}

	public void notifyFailure() {
		if (isCurrentItem) {
			for (AudioDownloadListener listener : listeners) {
				listener.onFailure(this);
			}
		}
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public File getFile() {
		return file;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Based on the file length on disk and capped at 100. Example: 512000 bytes of a 1024000-byte
	 * item gives 51200000 / 1024000 = 50.
	 */
	public int getProgressPercent() {
		int res = (int) (((getDownloadedLength() * 100) / totalSize));
		return res <= 100 ? res : 100;
	}

	public AudioPlaylist getRequestedItem() {
		return requestedItem;
	}

	public void setCallback(AudioDownloadCallback callback) {
		this.callback = callback;
	}

}
