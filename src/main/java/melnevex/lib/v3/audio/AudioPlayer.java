/*
 * Models an audio book for playback: its chapter list, the index of the chapter in play, display
 * fields and the registered callbacks. Chapters come either from stored database records for
 * offline play or from server chapter and URL lists paired by position. One player at a time is
 * published through a static current reference. The notify methods send each event to a snapshot
 * of the callbacks.
 */
package melnevex.lib.v3.audio;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ServiceContext;

import melnevex.lib.ookbeeme.service.audio.AudioRetrieveLibraryInfo;
import melnevex.lib.ookbeeme.service.model.AudioChapterInfo;
import melnevex.lib.ookbeeme.service.model.AudioChapterUrl;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

/**
 * An audio book as the music service plays it: its chapters, the chapter playing and the
 * callbacks that hear it. The current one is what PlaybackActivity and MusicService play.
 */
public class AudioPlayer {

    /**
     * Shared by the whole process. makeCurrent replaces it, and nothing here clears it.
     */
    private static AudioPlayer current;
    protected List<ObAudioChapter> chapters = new ArrayList<ObAudioChapter>();
    protected String issueCode;
    protected int magazineIssueType;
    protected String title;
    protected String narrator;
    /**
     * Zero-based position in chapters. setIndex stores any value without checking it against the
     * list size.
     */
    private int index;
    private List<PlaybackCallback> callbacks = new ArrayList<PlaybackCallback>();

    protected AudioPlayer() {
    }

    protected AudioPlayer(AudioRetrieveLibraryInfo info) {
        // Every player built through this constructor gets issue type 3, even when info is null.
        magazineIssueType = 3;
        if (info != null) {
            issueCode = String.valueOf(info.getAudioBookId());
            title = info.getTitle();
            narrator = info.getNarrator();
        }
    }

    /** The stored chapters of a library item, for playing offline. */
    public AudioPlayer(Activity activity, UserLibraryInfo info) {
        // If the library info holds no server info, the issue code, title and narrator stay null,
        // while the chapters below still load.
        this(info.getAudioRetrieveLibraryInfo());
        // Reads the stored chapter records for the signed-in user and this book, and converts each
        // one to a playable chapter that uses its file once that file is complete.
        for (ObAudioChapterData chapter : ObAudioUserData.find(ServiceContext.getInstance().getSession().getAccount().getUser().getId(),
                info.getAudioBookID(), activity).getChapters(activity)) {
            chapters.add(chapter.toObAudioChapter());
        }
    }

    /** Chapter i of the server list is paired with URL i. */
    public AudioPlayer(AudioRetrieveLibraryInfo info, List<? extends AudioChapterInfo> chapterInfos, List<? extends AudioChapterUrl> chapterUrls) {
        this(info);
        setChapterData(chapterInfos, chapterUrls);
    }

    public void setChapterData(List<? extends AudioChapterInfo> chapterInfos, List<? extends AudioChapterUrl> chapterUrls) {
        chapters = new ArrayList<ObAudioChapter>();
        // Pairs by position and stops at the shorter list, so 5 infos and 4 URLs build only 4
        // chapters. Any chapters set earlier are dropped.
        for (int i = 0; i < chapterInfos.size() && i < chapterUrls.size(); i++) {
            AudioChapterInfo chapter = chapterInfos.get(i);
            AudioChapterUrl url = chapterUrls.get(i);
            // The file is derived from issueCode, so issueCode must hold an integer here. A null
            // or non-numeric code throws NumberFormatException.
            chapters.add(new ObAudioChapter(chapter.getChapter(), chapter.getTitle(), chapter.getDuration(), url.getUrl(),
                    ObAudioChapter.fileFor(Integer.parseInt(issueCode), chapter.getChapter()), url.getSize()));
        }
    }

    public static AudioPlayer getCurrent() {
        return current;
    }

    /**
     * Replaces the process-wide player. The previous player keeps its own callbacks.
     */
    public void makeCurrent() {
        current = this;
    }

    public void start() {
        makeCurrent();
    }

    /**
     * True as soon as one chapter's file is complete on disk, even if other chapters must still
     * stream.
     */
    public boolean hasOfflineData() {
        for (ObAudioChapter chapter : chapters) {
            if (chapter.isDownloaded()) {
                return true;
            }
        }
        return false;
    }

    public void setChapters(List<ObAudioChapter> chapters) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.chapters = chapters;
    }

    public List<ObAudioChapter> getChapters() {
        return chapters;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getIssueCode() {
        return issueCode;
    }

    public int getMagazineIssueType() {
        return magazineIssueType;
    }

    public String getTitle() {
        return title;
    }

    public String getNarrator() {
        return narrator;
    }

    public void setNarrator(String narrator) {
        this.narrator = narrator;
    }

    public void addCallback(PlaybackCallback callback) {
        // Null and already-registered callbacks are ignored, so each callback hears each event
        // once.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(PlaybackCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isInterrupted() {
        // One callback reporting an interruption is enough. Looping over a copy lets callbacks add
        // or remove themselves during the loop without a ConcurrentModificationException.
        for (PlaybackCallback callback : new ArrayList<PlaybackCallback>(callbacks)) {
            if (callback.isInterrupted()) {
                return true;
            }
        }
        return false;
    }

    public void notifyStateChanged() {
        for (PlaybackCallback callback : new ArrayList<PlaybackCallback>(callbacks)) {
            callback.onStateChanged(this);
        }
    }

    public void notifyCompleted() {
        for (PlaybackCallback callback : new ArrayList<PlaybackCallback>(callbacks)) {
            callback.onCompleted(this);
        }
    }

    public void notifyStopped() {
        for (PlaybackCallback callback : new ArrayList<PlaybackCallback>(callbacks)) {
            callback.onStopped(this);
        }
    }

    /**
     * Passes the code unchanged to every callback, in registration order.
     */
    public void notifyError(int code) {
        for (PlaybackCallback callback : new ArrayList<PlaybackCallback>(callbacks)) {
            callback.onError(code);
        }
    }
}
