/*
 * Stores one chapter record per user, audio book and chapter in the audio database through
 * OrmLite. A record is made from server chapter info and its URL entry, refreshed later with
 * update, and flagged downloaded once its file has been fetched. toObAudioChapter turns it into a
 * playable chapter. Query failures are rethrown as IllegalStateException.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import melnevex.lib.ookbeeme.service.model.AudioChapterInfo;
import melnevex.lib.ookbeeme.service.model.AudioChapterUrl;
import melnevex.lib.v3.audio.ObAudioChapter;

/**
 * One chapter of a user's audio book: what the server says about it and where its file is stored
 * (ObAudioChapter.fileFor).
 */
@DatabaseTable(tableName = "ObAudioChapterData")
public class ObAudioChapterData {
    /**
     * Generated on insert. createOrUpdate uses it to choose between inserting and updating the
     * row.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String userId;
    @DatabaseField
    private int audiobookId;
    @DatabaseField
    private int chapter;
    @DatabaseField
    private String title;
    @DatabaseField
    private long duration;
    @DatabaseField
    private int revision;
    @DatabaseField
    private String url;
    @DatabaseField
    private long size;
    /**
     * Fixed at creation from the book and chapter number. set never changes it.
     */
    @DatabaseField
    private String path;
    /**
     * Set by callers after a download. The file itself is not checked here, unlike
     * ObAudioChapter.isDownloaded.
     */
    @DatabaseField
    private boolean downloaded;

    public ObAudioChapterData() {
    }

    public ObAudioChapterData(ObAudioUserData book, AudioChapterInfo info, AudioChapterUrl chapterUrl) {
        userId = book.getUserId();
        audiobookId = book.getAudiobookId();
        chapter = info.getChapter();
        // Computed once from the book id and chapter, so it names the same file that
        // ObAudioChapter.fileFor gives for them.
        path = ObAudioChapter.fileFor(audiobookId, chapter).getPath();
        set(info, chapterUrl);
    }

    /**
     * Copies only the server fields that can change between revisions, and leaves identity, path
     * and the downloaded flag untouched.
     */
    private void set(AudioChapterInfo info, AudioChapterUrl chapterUrl) {
        title = info.getTitle();
        duration = info.getDuration();
        revision = info.getRevision();
        url = chapterUrl.getUrl();
        size = chapterUrl.getSize();
    }

    /**
     * Package-private lookup for one user's book, ordered by chapter number, ascending.
     */
    static List<ObAudioChapterData> findAll(String userId, int audiobookId, Context context) {
        try {
            return ObAudioDatabase.dao(context, ObAudioChapterData.class).queryBuilder().orderBy("chapter", true)
                    .where().eq("userId", userId).and().eq("audiobookId", audiobookId).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches the book's downloaded chapters across every user, ordered by chapter number.
     */
    public static List<ObAudioChapterData> findDownloadedAll(int audiobookId, Context context) {
        try {
            return ObAudioDatabase.dao(context, ObAudioChapterData.class).queryBuilder().orderBy("chapter", true)
                    .where().eq("audiobookId", audiobookId).and().eq("downloaded", true).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves at once. downloaded keeps its value; updateToNewRevision is what clears it.
     */
    public void update(AudioChapterInfo info, AudioChapterUrl chapterUrl, Context context) {
        set(info, chapterUrl);
        save(context);
    }

    /** The stored file is gone (a new revision is to be downloaded). */
    public void updateToNewRevision(Context context) {
        // Only the flag is cleared and saved. This method doesn't touch the file at path.
        downloaded = false;
        save(context);
    }

    public void save(Context context) {
        // Inserts the record when it is new and updates it otherwise.
        ObAudioDatabase.save(context, this);
    }

    public void delete(Context context) {
        try {
            ObAudioDatabase.dao(context, ObAudioChapterData.class).delete(this);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public ObAudioChapter toObAudioChapter() {
        // Builds a new File from the stored path on each call, so the returned chapter checks the
        // disk afresh.
        return new ObAudioChapter(chapter, title, duration, url, new File(path), size);
    }

    public int getId() {
        return id;
    }

    public int getChapter() {
        return chapter;
    }

    public String getTitle() {
        return title;
    }

    public int getRevision() {
        return revision;
    }

    public String getPath() {
        return path;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
