/*
 * Opens audio books for playback, either from chapter records stored on the device or by fetching
 * the chapter list and then the chapter URLs from the service. Fetched chapters are paired with
 * URLs by index and merged into the stored ObAudioChapterData records. They are then turned into
 * an AudioBook, which is made current before PlaybackActivity starts. When a fetch fails,
 * openOrOffer falls back to the stored chapters and offers offline playback if any of them is
 * downloaded. Success callbacks check the session or the LoadCancellation again before acting, so
 * a late reply after logout, a user switch or a cancel goes no further.
 */
package melnevex.lib.v3.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ServiceCallback;
import melnevex.lib.ookbeeme.service.ServiceContext;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceRequestManager;
import melnevex.lib.ookbeeme.service.audio.AudioRetrieveLibraryInfo;
import melnevex.lib.ookbeeme.service.model.AudioChapterInfo;
import melnevex.lib.ookbeeme.service.model.AudioChapterListResponse;
import melnevex.lib.ookbeeme.service.model.AudioChapterUrl;
import melnevex.lib.ookbeeme.service.model.AudioChapterUrlResponse;
import melnevex.lib.ookbeeme.service.model.AudioRequestFactory;
import melnevex.lib.ookbeeme.service.model.LibraryItem;
import melnevex.lib.v3.app.AppManager;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioLastseen;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.PlaybackActivity;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.ResourceIds;

public class AudioLauncher {

	/**
	 * Shared by the static fetches in downloadChapters; loadPlaylist builds its own factory
	 * instead.
	 */
	private static AudioRequestFactory requestFactory = new AudioRequestFactory();


	/**
	 * Asks before opening offline, and does nothing when no chapter is downloaded.
	 */
	public static void openAudio(int bookID, final Context context) {
		openAudio(bookID, context, true);
	}

	public static void openAudio(final int bookID, final Context context, boolean askFirst) {
		// The empty Runnable means a book with no downloaded chapter is simply not opened.
		openOrOffer(bookID, context, askFirst, new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Runs two requests in sequence: the chapter list, then the chapter URLs. Cancellation is
	 * checked before each step. The listener gets 408 when the first request fails and 409 when
	 * the second fails or answers another number of URLs than chapters. Nothing is reported when
	 * the spice manager is null or the load is already cancelled.
	 */
	public static void loadPlaylist(final Context context, final UserLibraryInfo userLibrary,
									final LoadCancellation cancellation, final AudioLoadListener listener) {
		// The spice manager is started here when needed, so callers do not have to start it first.
		final SpiceManager spiceManager = AppManager.getInstance().getServiceProvider().getSpiceManager();
		if (spiceManager != null) {
			if (!spiceManager.isStarted()) {
				spiceManager.start(context);
			}

			// A null cancellation counts as never cancelled.
			if (!(cancellation != null && cancellation.isCancelled())) {
				final AudioRequestFactory requestBuilder = new AudioRequestFactory();
				RequestListener requestListener = new RequestListener() {
					@Override
					public void onRequestSuccess(Object o) {
						handleChapterListLoaded((AudioChapterListResponse) o);
					}

					@Override
					public void onRequestFailure(SpiceException spiceException) {
						if (listener != null) listener.onFailure(408);
					}

					public void handleChapterListLoaded(final AudioChapterListResponse chapterList) {
						// Checked again because the load may be cancelled while the first request
						// is in flight; the reply is then dropped without calling the listener.
						if (!(cancellation != null && cancellation.isCancelled())) {
							SpiceRequest requestUrls = requestBuilder.createChapterUrlRequest(
									ServiceContext.getInstance().getSession().getAccount().getUser(),
									userLibrary.getAudioBookID(), 2);
							RequestListener urlsListener = new RequestListener() {
								@Override
								public void onRequestSuccess(Object o) {
									handleUrlsLoaded((AudioChapterUrlResponse) o);
								}

								@Override
								public void onRequestFailure(SpiceException spiceException) {
									if (listener != null) listener.onFailure(409);
								}

								public void handleUrlsLoaded(AudioChapterUrlResponse urls) {
									if (!(cancellation != null && cancellation.isCancelled())) {
										List<AudioChapterInfo> serverChapters = chapterList.getData().getChapters();
										// Chapter i is paired with URL i, so the counts must match.
										if (serverChapters.size() != urls.getData().getChapterUrls().size()) {
											if (listener != null) listener.onFailure(409);
											return;
										}
										ObAudioUserData audioUserData = ObAudioUserData.find(
												ServiceContext.getInstance().getSession().getAccount().getUser().getId(),
												userLibrary.getAudioBookID(), context);
										// A user-data record with id 0 is saved before its
										// chapters are read and updated.
										if (audioUserData.getId() == 0) {
											audioUserData.save(context);
										}
										List<ObAudioChapterData> localChapters = audioUserData.getChapters(context);

										// Stored records are synced first, but the AudioBook given
										// to the listener is built from the server lists, not from
										// the stored records.
										updateChapters(context, userLibrary, urls, localChapters, serverChapters);
										AudioBook audioPlaylist = new AudioBook(userLibrary.getAudioRetrieveLibraryInfo(),
												chapterList.getData().getChapters(),
												urls.getData().getChapterUrls());
										if (listener != null) listener.onSuccess(audioPlaylist);
									}

								}
							};

							// The URL request is sent only from inside the chapter list success,
							// which fixes the order: list first, then URLs.
							spiceManager.execute(requestUrls, urlsListener);
						}

					}
				};

				SpiceRequest requestChapterList = requestBuilder.createChapterListRequest(
						ServiceContext.getInstance().getSession().getAccount().getUser(),
						userLibrary.getAudioBookID(), 2);
				spiceManager.execute(requestChapterList, requestListener);
			}
		}
	}

	/**
	 * Syncs stored chapter records with the server list. Server chapter i is paired with URL i, so
	 * chapterUrls must be at least as long as serverChapters.
	 */
	private static void updateChapters(Context context, UserLibraryInfo userLibrary, AudioChapterUrlResponse urls,
									   List<ObAudioChapterData> localChapters,
									   List<AudioChapterInfo> serverChapters) {
		List<AudioChapterUrl> chapterUrls = urls.getData().getChapterUrls();
		// When chapters are already stored they are updated in place, and a server chapter with no
		// stored match gets no new record here.
		if (localChapters.size() > 0) {
			updateStoredChapters(context, localChapters, serverChapters, chapterUrls);
		} else {
			ObAudioUserData audioUserData = ObAudioUserData.find(
					ServiceContext.getInstance().getSession().getAccount().getUser().getId(),
					userLibrary.getAudioBookID(), context);
			List<ObAudioChapterData> chaptersData = new ArrayList<>();
			// Runs only when nothing is stored. It creates one record per server chapter, takes
			// the URL at the same index and saves each record at once.
			for (int i = 0; i < serverChapters.size(); i++) {
				chaptersData.add(new ObAudioChapterData(audioUserData, serverChapters.get(i), chapterUrls.get(i)));
				chaptersData.get(i).save(context);
			}
		}
	}

	/**
	 * Updates each stored chapter from the server chapter with the same number. tracker keeps its
	 * place between local entries and wraps modulo the server size, so lists in the same order
	 * match in one step each. For example, local [1,2,3] and server [1,2,3,4] give count 3 and
	 * tracker 0, 1, 2, and server chapter 4 gets no record here. A local chapter that the server
	 * no longer lists is left as it is after one full turn.
	 */
	private static void updateStoredChapters(Context context, List<ObAudioChapterData> localChapters,
											 List<AudioChapterInfo> serverChapters, List<AudioChapterUrl> chapterUrls) {
		// count is the shorter of the two lengths, so only that many local entries are matched.
		int count = localChapters.size() < serverChapters.size() ? localChapters.size() : serverChapters.size();
		int tracker = 0;
		for (int i = 0; i < count; i++) {
			int turns = 0;
			// Example: local [2,3] and server [1,2,3]. For chapter 2, tracker moves from 0 to 1 in
			// one turn. For chapter 3, tracker moves from 1 to 2 in one turn.
			while (turns < serverChapters.size() && localChapters.get(i).getChapter() != serverChapters.get(tracker).getChapter()) {
				tracker = (tracker + 1) % serverChapters.size();
				turns++;
			}
			// turns equal to the server size means a full turn without a match; tracker is then
			// back where the search began.
			if (turns == serverChapters.size())
				continue;
			// Update and save both use the matched index, so the URL taken is the one paired with
			// that server chapter.
			localChapters.get(i).update(serverChapters.get(tracker), chapterUrls.get(tracker), context);
			localChapters.get(i).save(context);
		}
	}

	/**
	 * A book counts as available offline when any one chapter is downloaded, but the playlist
	 * still lists every stored chapter. Without askFirst it opens at once. onFailure
	 * runs only when nothing is downloaded.
	 */
	public static void openOrOffer(int bookID, final Context context, boolean askFirst, final Runnable onFailure) {
		ObAudioUserData audioUserData = ObAudioUserData.find(
				ServiceContext.getInstance().getSession().getAccount().getUser().getId(), bookID, context);
		final AudioRetrieveLibraryInfo libraryInfo = audioUserData.getAudioRetrieveLibraryInfo();
		final List<ObAudioChapterData> chapters = audioUserData.getChapters(context);
		// A single downloaded chapter is enough to offer offline use.
		boolean offline = false;
		for (ObAudioChapterData localChapter : chapters) {
			if (localChapter.isDownloaded()) {
				offline = true;
				break;
			}
		}
		if (!offline) {
			onFailure.run();
		} else if (askFirst) {
			Log.d("Audio.Offline", "DIALOG OFFLINE");
			AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setMessage("Have a problem with internet accessibility, do you want to open in offline mode?")
					.setTitle("Attention")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The playlist is built when Yes is pressed, from the chapter records
							// loaded before the dialog was shown.
							List<ObAudioChapter> playList = new ArrayList<>();
							for (ObAudioChapterData chapter : chapters) {
								playList.add(chapter.toObAudioChapter());
							}
							AudioBook audioPlaylist = new AudioBook(libraryInfo);
							audioPlaylist.setChapters(playList);
							audioPlaylist.makeCurrent();
							dialog.dismiss();
							Intent intent = new Intent(context, PlaybackActivity.class);
							context.startActivity(intent);
							Log.d("Audio.Offline", "OPEN OFFLINE");
						}
					})
					.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Log.d("Audio.Offline", "CANCEL OFFLINE");
						}
					})
					.create();
			alertDialog.show();
		} else {
			// Builds the same playlist as the Yes button, without asking.
			List<ObAudioChapter> playList = new ArrayList<>();
			for (ObAudioChapterData chapter : chapters) {
				playList.add(chapter.toObAudioChapter());
			}
			AudioBook audioPlaylist = new AudioBook(libraryInfo);
			audioPlaylist.setChapters(playList);
			audioPlaylist.makeCurrent();
			Intent intent = new Intent(context, PlaybackActivity.class);
			context.startActivity(intent);
			Log.d("Audio.Offline", "OPEN OFFLINE");
		}
	}

	/**
	 * Opens an owned audio book from a screen: plays the stored chapters or fetches them first.
	 */
	public static void launch(Activity activity, LibraryItem item, ServiceRequestManager spiceManager, Dialog progress) {
		// Delegates to playDownloaded, using the activity as the context.
		playDownloaded(activity, item, spiceManager, progress);
	}

	public static void playDownloaded(final Context context, final LibraryItem book, ServiceRequestManager spiceManager, final Dialog progress) {
		// Shown first; the play path and the fetch callbacks are what dismiss it.
		progress.show();
		// parseInt throws NumberFormatException for a non-numeric item id, before any lookup
		// happens.
		int bookID = Integer.parseInt(book.getItemId());
		final ObAudioUserData audioUserData = ObAudioUserData.find(
				ServiceContext.getInstance().getSession().getAccount().getUser().getId(), bookID, context);
		AudioRetrieveLibraryInfo libraryInfo = audioUserData.getAudioRetrieveLibraryInfo();
		final List<ObAudioChapterData> chapters = audioUserData.getChapters(context);
		boolean download = false;
		for (ObAudioChapterData localChapter : chapters) {
			if (localChapter.isDownloaded()) {
				download = true;
				break;
			}
		}
		// With nothing downloaded the chapters are fetched from the server, even when records
		// already exist.
		if (!download) {
			downloadChapters(context, bookID, book, audioUserData, spiceManager, progress);
		} else {
			List<ObAudioChapter> playList = new ArrayList<>();
			for (ObAudioChapterData chapter : chapters) {
				playList.add(chapter.toObAudioChapter());
			}
			AudioBook audioPlaylist = new AudioBook(libraryInfo);
			audioPlaylist.setChapters(playList);
			audioPlaylist.makeCurrent();
			context.startActivity(new Intent(context, PlaybackActivity.class));
			progress.dismiss();
		}
		// Runs on both paths, so on the fetch path it runs before the requests have answered.
		StorageManager.getInstance().showMessage(String.valueOf(bookID));
	}

	private static void downloadChapters(final Context context, final int bookID, final LibraryItem book, final ObAudioUserData audioUserData,
										 final ServiceRequestManager spiceManager, final Dialog progress) {
		if (!ServiceContext.getInstance().getSession().isLoggedIn())
			return;
		SpiceRequest request = requestFactory.createChapterListRequest(
				ServiceContext.getInstance().getSession().getAccount().getUser(), bookID, 2);
		// The user id is captured here so the callbacks can tell whether the same user is still
		// signed in when the replies arrive.
		final int userID = ServiceContext.getInstance().getSession().getAccount().getUser().getId();
		if (!ServiceContext.getInstance().getSession().isLoggedIn()
				|| userID != ServiceContext.getInstance().getSession().getAccount().getUser().getId())
			return;
		// The keys differ by prefix and include user and book, so list replies and URL replies are
		// cached separately for each user and book.
		String cacheKey = "req_" + userID + "_" + bookID;
		final String urlCacheKey = "reqq_" + userID + "_" + bookID;
		// 1000 * 60 * 5 ms is a five-minute cache lifetime. A failed request falls back to the
		// offline path, and with no chapter downloaded the user is told there is no connection.
		final Runnable noConnection = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, ResourceIds.StringIds.no_connection, Toast.LENGTH_SHORT).show();
			}
		};
		spiceManager.execute(request, cacheKey, 1000 * 60 * 5, new ServiceCallback<AudioChapterListResponse>() {
			@Override
			public void onFailure(ServiceError spiceException) {
				progress.dismiss();
				// Falls back to the stored chapters with a question; noConnection runs only when
				// none of them is downloaded.
				openOrOffer(bookID, context, true, noConnection);
			}

			@Override
			public void onSuccess(final AudioChapterListResponse response) {
				// A reply that arrives after logout or a user switch is dropped, and nothing more
				// happens.
				if (!ServiceContext.getInstance().getSession().isLoggedIn()
						|| userID != ServiceContext.getInstance().getSession().getAccount().getUser().getId())
					return;

				Log.d("Audio.Service.Downlaod", "Get Data : " + response.getData().getChapters().size());
				for (AudioChapterInfo chapter : response.getData().getChapters()) {
					Log.d("Audio.Service.Downlaod", " - " + chapter.getChapter() + " - " + chapter.getTitle() + " - " + chapter.getDuration());
				}
				SpiceRequest request = requestFactory.createChapterUrlRequest(
						ServiceContext.getInstance().getSession().getAccount().getUser(), bookID, 2);
				// Sent only after the list has arrived, with its own cache key and the same
				// five-minute lifetime.
				spiceManager.execute(request, urlCacheKey, 1000 * 60 * 5, new ServiceCallback<AudioChapterUrlResponse>() {
					@Override
					public void onFailure(ServiceError spiceException) {
						progress.dismiss();
						openOrOffer(bookID, context, true, noConnection);
					}

					@Override
					public void onSuccess(AudioChapterUrlResponse urlResponse) {
						if (!ServiceContext.getInstance().getSession().isLoggedIn()
								|| userID != ServiceContext.getInstance().getSession().getAccount().getUser().getId())
							return;

						List<AudioChapterInfo> serverChapters = response.getData().getChapters();
						List<AudioChapterUrl> chapterUrls = urlResponse.getData().getChapterUrls();
						ObAudioUserData currentUserData = ObAudioUserData.find(
								ServiceContext.getInstance().getSession().getAccount().getUser().getId(),
								bookID, context);
						if (currentUserData.getId() == 0) {
							currentUserData.save(context);
						}
						List<ObAudioChapterData> localChapters = currentUserData.getChapters(context);
						// When the counts differ, chapters cannot be paired by index, so the
						// stored ones are offered through openAudio with a question instead.
						if (serverChapters.size() != chapterUrls.size()) {
							progress.dismiss();
							openAudio(bookID, context);
						} else {
							if (localChapters.size() > 0) {
								updateStoredChapters(context, localChapters, serverChapters, chapterUrls);
							} else {
								List<ObAudioChapterData> chaptersData = new ArrayList<>();
								for (int i = 0; i < serverChapters.size(); i++) {
									chaptersData.add(new ObAudioChapterData(currentUserData, serverChapters.get(i), chapterUrls.get(i)));
									chaptersData.get(i).save(context);
								}
							}
							// The playlist takes its chapters from the server replies, not from
							// the stored records just updated.
							AudioBook audioPlaylist = new AudioBook(book);
							audioPlaylist.setChapterData(response.getData().getChapters(),
									urlResponse.getData().getChapterUrls());
							// audioUserData is the record read before the requests; its narrator
							// is used only when the book gave an empty one.
							if (audioUserData.getNarrator() != null && audioPlaylist.getNarrator().equals("")) {
								audioPlaylist.setNarrator(audioUserData.getNarrator());
							}
							int lastseen = 0;
							ObAudioLastseen obAudioLastseen = ObAudioLastseen.find(
									ServiceContext.getInstance().getSession().getAccount().getUser().getId(), bookID, context);
							if (obAudioLastseen != null) {
								// The stored chapter number becomes a zero-based index by
								// subtracting 1: last seen chapter 3 gives index 2, and with no
								// record playback starts at 0.
								lastseen = obAudioLastseen.getChapter() - 1;
							}
							Log.d("Audio.Download", "Download from lastseen at " + lastseen);
							openPlayer(context, lastseen, audioPlaylist, progress);
						}
					}
				});

			}
		});
	}

	private static void openPlayer(final Context context, final int lastseen, final AudioBook audioPlaylist, Dialog progress) {
		if (!ServiceContext.getInstance().getSession().isLoggedIn())
			return;

		// The index and the current book are set even when the player then does not open.
		audioPlaylist.setIndex(lastseen);
		audioPlaylist.makeCurrent();
		try {
			// If the dialog has been dismissed in the meantime the player is not started; an
			// exception from this check is ignored, and the player then starts.
			if (!progress.isShowing())
				return;
		} catch (Exception ignored) {
		}
		context.startActivity(new Intent(context, PlaybackActivity.class));
		progress.dismiss();
	}

	// Recursively orders chapters by chapter number around the middle element.
	public static List<ObAudioChapterData> sortChapters(List<ObAudioChapterData> chapters) {
		if (chapters.size() > 1) {
			// Example: [3,1,2] has size 3, so pos = ceil(1.5) = 2 and the core is chapter 2.
			// Chapter 1 goes to firstPart and chapter 3 to lastPart, giving [1,2,3]. For size 2,
			// pos is 1, still a valid index.
			int pos = (int) Math.ceil((double) chapters.size() / 2);
			ObAudioChapterData core = chapters.get(pos);
			List<ObAudioChapterData> firstPart = new ArrayList<>();
			List<ObAudioChapterData> lastPart = new ArrayList<>();
			for (int i = 0; i < chapters.size(); i++) {
				// Chapters equal to the core's number go to firstPart; the core itself is skipped
				// by index so it appears only once.
				if (chapters.get(i).getChapter() <= core.getChapter()) {
					if (i != pos)
						firstPart.add(chapters.get(i));
				} else {
					lastPart.add(chapters.get(i));
				}
			}
			firstPart = sortChapters(firstPart);
			lastPart = sortChapters(lastPart);
			chapters = mergeChapters(firstPart, core, lastPart);
		}
		// Lists of size 0 or 1 come back as passed in; larger ones come back as new lists.
		return chapters;
	}

	/**
	 * Joins firstHalf, then core, then secondHalf into a new list without comparing any chapters.
	 */
	private static List<ObAudioChapterData> mergeChapters(List<ObAudioChapterData> firstHalf, ObAudioChapterData core,
														  List<ObAudioChapterData> secondHalf) {
		List<ObAudioChapterData> chapters = new ArrayList<>();
		for (int i = 0; i < firstHalf.size(); i++) {
			chapters.add(firstHalf.get(i));
		}
		chapters.add(core);
		for (int i = 0; i < secondHalf.size(); i++) {
			chapters.add(secondHalf.get(i));
		}
		return chapters;
	}

	/**
	 * errorCode is 408 when the chapter list request fails and 409 when the chapter URL request
	 * fails or its URLs do not match the chapters.
	 */
	public interface AudioLoadListener {

		/**
		 * playList is built from the server chapter list and URL list, matched by index.
		 */
		void onSuccess(AudioBook playList);

		void onFailure(int errorCode);

	}

}
