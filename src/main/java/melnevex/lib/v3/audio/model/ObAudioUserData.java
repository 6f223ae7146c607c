/*
 * Persists one user's audio book entry (title, author, narrator, cover and last read date) as an
 * ORMLite row and converts it to and from the library's info objects. findOrCreate copies library
 * metadata onto the stored record or onto a fresh unsaved one, and the caller must call save to
 * write it. getChapters reads the chapter rows for the same user and book.
 * getAudioRetrieveLibraryInfo rebuilds a library info from the stored fields.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import melnevex.lib.ookbeeme.service.audio.AudioRetrieveLibraryInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

/**
 * An audio book of one user on this device. The user is kept as String.valueOf(user id or key).
 * A record with id 0 is not stored yet.
 */
@DatabaseTable(tableName = "ObAudioUserData")
public class ObAudioUserData {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String userId;
    @DatabaseField
    private int audiobookId;
    @DatabaseField
    private String title;
    @DatabaseField
    private String author;
    @DatabaseField
    private String narrator;
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private String recentReadDate = UserLibraryInfo.dummyTimeStamp;

    public ObAudioUserData() {
    }

    /**
     * Used only by find when create is true; id stays 0 until saved, and the metadata fields stay
     * null until findOrCreate fills them.
     */
    private ObAudioUserData(Object user, int audiobookId) {
        this.userId = String.valueOf(user);
        this.audiobookId = audiobookId;
    }

    public static List<ObAudioUserData> findAll(Object user, Context context) {
        try {
            // Matches the same String.valueOf form used when records are built, so an Integer id
            // and the equal string key select the same rows.
            return ObAudioDatabase.dao(context, ObAudioUserData.class).queryForEq("userId", String.valueOf(user));
        } catch (SQLException e) {
            // Database failures surface as an unchecked exception, so callers need no SQLException
            // handling.
            throw new IllegalStateException(e);
        }
    }

    /** The stored record, or (create) a new unsaved one, or (!create) null. */
    public static ObAudioUserData find(Object user, int audioBookId, Context context, boolean create) {
        List<ObAudioUserData> found = ObAudioDatabase.find(context, ObAudioUserData.class, user, audioBookId);
        // Example: with no stored row, create true gives a new record with id 0, and the same call
        // with create false gives null.
        return !found.isEmpty() ? found.get(0) : create ? new ObAudioUserData(user, audioBookId) : null;
    }

    public static ObAudioUserData find(Object user, int audioBookId, Context context) {
        return find(user, audioBookId, context, true);
    }

    /** The user's record of the book, taking title, people and cover from the library; null without an audio book. */
    public static ObAudioUserData findOrCreate(Object user, AudioRetrieveLibraryInfo info, Context context) {
        if (info == null) {
            return null;
        }
        // Uses the creating overload, so data is never null here; a new record holds the copied
        // metadata only in memory until save is called.
        ObAudioUserData data = find(user, info.getAudioBookId(), context);
        data.title = info.getTitle();
        data.author = info.getAuthor();
        data.narrator = info.getNarrator();
        data.imageUrl = info.getCoverUrl();
        return data;
    }

    public static void logAll(Context context, Object user) {
        for (ObAudioUserData data : findAll(user, context)) {
            Log.d("ObAudioUserData", data.id + " " + data.audiobookId + " " + data.title + " " + data.recentReadDate);
        }
    }

    public void save(Context context) {
        ObAudioDatabase.save(context, this);
    }

    public List<ObAudioChapterData> getChapters(Context context) {
        return ObAudioChapterData.findAll(userId, audiobookId, context);
    }

    public AudioRetrieveLibraryInfo getAudioRetrieveLibraryInfo() {
        UserLibraryInfo info = new UserLibraryInfo();
        // The numeric book id is written back as the issue code string, e.g. 1234 becomes "1234";
        // the title goes into the magazine name field.
        info.setIssueCode(String.valueOf(audiobookId));
        info.setItemType(UserLibraryInfo.TYPE_AUDIO);
        info.setMagazineName(title);
        info.setAuthor(author);
        info.setNarrator(narrator);
        info.setCoverUrl(imageUrl);
        return info.getAudioRetrieveLibraryInfo();
    }

    public int getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public int getAudiobookId() {
        return audiobookId;
    }

    public String getTitle() {
        return title;
    }

    public String getNarrator() {
        return narrator;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getRecentReadDate() {
        return recentReadDate;
    }

    public void setRecentReadDate(String recentReadDate) {
        this.recentReadDate = recentReadDate;
    }
}
