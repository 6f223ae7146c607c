/*
 * A started Android service (onBind returns null) plays the chapters of the AudioPlayer made
 * current elsewhere through one MediaPlayer. onStartCommand picks up that book and calls play,
 * which records progress for a logged-in user, resets the player and prepares the chapter
 * asynchronously. onPrepared starts the chapter unless a pause came first, and onCompletion moves
 * on to the next one. The static instance lets activities and the sample player reach the running
 * service. prepared and paused track the asynchronous player state, and every change is reported
 * through the book's notify methods.
 */
package melnevex.lib.v3.audio.player;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import melnevex.lib.Dimens;
import melnevex.lib.ookbeeme.service.ServiceContext;
import melnevex.lib.v3.audio.AudioPlayer;
import melnevex.lib.v3.audio.ObAudioChapter;
import melnevex.lib.v3.audio.model.ObAudioLastseen;
import melnevex.lib.v3.audio.model.ObAudioUserData;

/**
 * Plays the current audio book chapter by chapter in the background. A store sample registered
 * with setSamplePlayer is asked to stop when the book plays again.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Set in onCreate and cleared in onDestroy; the static helpers do nothing while it is null.
     */
    private static MusicService instance;
    private MediaPlayer player;
    private AudioPlayer book;
    /**
     * False between reset and onPrepared and after an error, so isPlaying and resume never start a
     * player that is not ready.
     */
    private boolean prepared;
    /**
     * A pause that arrives while a chapter is preparing is remembered here, so onPrepared leaves
     * that chapter unstarted.
     */
    private boolean paused;
    private MediaPlayer samplePlayer;
    private SampleListener sampleListener;

    public static MusicService getInstance() {
        return instance;
    }

    public static void pauseForSample() {
        if (instance != null) {
            instance.pause();
        }
    }

    public static void resumeAfterSample() {
        if (instance != null) {
            instance.resume();
        }
    }

    public static void stopPlayback() {
        if (instance != null) {
            instance.stop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /** Plays the current audio book from its current chapter, unless it is the one already playing. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioPlayer current = AudioPlayer.getCurrent();
        // Identity compare: a repeated start for the book already loaded does not restart it.
        if (current != null && current != book) {
            book = current;
            play(book.getIndex());
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public AudioPlayer getBook() {
        return book;
    }

    public void play(int index) {
        // Out-of-range indices are ignored; e.g. with 5 chapters, next on index 4 asks for 5 and
        // returns without change.
        if (book == null || player == null || index < 0 || index >= book.getChapters().size()) {
            return;
        }
        ObAudioChapter chapter = book.getChapters().get(index);
        book.setIndex(index);
        // Remembered so that the launcher opens the book at this chapter next time, and the book's read date
        // (the library sync takes it into the reading list).
        if (book.getIssueCode() != null && ServiceContext.getInstance().getSession().isLoggedIn()) {
            ObAudioLastseen.save(ServiceContext.getInstance().getSession().getAccount().getId(), Integer.parseInt(book.getIssueCode()),
                    chapter.getChapter(), this);
            ObAudioUserData userData = ObAudioUserData.find(ServiceContext.getInstance().getSession().getAccount().getId(),
                    Integer.parseInt(book.getIssueCode()), this);
            userData.setRecentReadDate(Dimens.getTimestamp());
            userData.save(this);
        }
        // A new chapter drops any earlier pause and reads as not playing until it is prepared.
        prepared = false;
        paused = false;
        try {
            player.reset();
            player.setDataSource(chapter.getSource());
            player.prepareAsync();
        } catch (Exception e) {
            // A source that cannot be set leaves the player unprepared, and the book gets code 0
            // rather than a MediaPlayer error code.
            book.notifyError(0);
        }
        book.notifyStateChanged();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (!paused) {
            stopSample();
            mp.start();
        }
        if (book != null) book.notifyStateChanged();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (book == null) return;
        // Example: finishing index 1 of 3 chapters plays index 2, and finishing index 2 reports
        // completion.
        if (book.getIndex() + 1 < book.getChapters().size() && !book.isInterrupted()) {
            next();
        } else {
            book.notifyCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        if (book != null) book.notifyError(what);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public void pause() {
        if (book == null) return;
        if (isPlaying()) {
            player.pause();
        }
        // Set even when nothing is playing, so a chapter that is still preparing will not start on
        // its own.
        paused = true;
        book.notifyStateChanged();
    }

    public void resume() {
        if (book == null || !paused) return;
        paused = false;
        // When the chapter is still unprepared, clearing paused is enough because onPrepared will
        // start it.
        if (prepared) {
            stopSample();
            player.start();
        }
        book.notifyStateChanged();
    }

    public void next() {
        if (book != null) play(book.getIndex() + 1);
    }

    public void stop() {
        if (book == null) return;
        AudioPlayer stopped = book;
        // The book is cleared before listeners are notified, so they see getBook() as null, and a
        // later onStartCommand with the same book plays it again.
        book = null;
        prepared = false;
        paused = false;
        player.reset();
        stopped.notifyStopped();
    }

    public void setSamplePlayer(MediaPlayer mp, SampleListener listener) {
        samplePlayer = mp;
        sampleListener = listener;
    }

    /**
     * The registration is cleared before the callback, so each registered sample is asked at most
     * once; a sample that is no longer playing is simply forgotten.
     */
    private void stopSample() {
        MediaPlayer sample = samplePlayer;
        SampleListener listener = sampleListener;
        samplePlayer = null;
        sampleListener = null;
        if (sample != null && listener != null && sample.isPlaying()) {
            listener.onStopRequested();
        }
    }

    @Override
    public void onDestroy() {
        // Only the current instance tears down the shared state, so an instance that has replaced
        // it in onCreate is left alone.
        if (instance == this) {
            instance = null;
            stop();
            player.release();
            player = null;
            stopSelf();
        }
        super.onDestroy();
    }

    public interface SampleListener {
        void onStopRequested();
    }
}
