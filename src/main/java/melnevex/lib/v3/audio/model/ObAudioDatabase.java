/*
 * Opens the shared SQLite database for the audio records through OrmLite and hands out DAOs for
 * them. get keeps one helper bound to the application context. dao, find and save all go through
 * that helper and turn SQLException into IllegalStateException, so callers only see unchecked
 * failures. The three tables are created once, when the database file is first made.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/** The audio-book records of every account on this device: books, chapters and the last chapter heard. */
class ObAudioDatabase extends OrmLiteSqliteOpenHelper {
    private static ObAudioDatabase instance;
    private final Context context;

    private ObAudioDatabase(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising this number leaves the existing
        // tables unchanged.
        super(context, "obaudio.db", null, 1);
        this.context = context;
    }

    static synchronized ObAudioDatabase get(Context context) {
        Context app = context.getApplicationContext();
        // Bound to the application context, so no activity is kept alive. That context stays the
        // same within one process, so one helper is built.
        if (instance == null || instance.context != app) {
            instance = new ObAudioDatabase(app);
        }
        return instance;
    }

    static <T> Dao<T, Integer> dao(Context context, Class<T> type) {
        try {
            return get(context).getDao(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The records of this type for the user's audio book. */
    static <T> List<T> find(Context context, Class<T> type, Object user, int audiobookId) {
        try {
            // The user is compared by its String.valueOf form, so a numeric id and its string form
            // match the same rows, and a null user becomes the text "null".
            return dao(context, type).queryBuilder().where().eq("userId", String.valueOf(user)).and().eq("audiobookId", audiobookId).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> void save(Context context, T record) {
        try {
            // The DAO is chosen by the record's runtime class. createOrUpdate inserts or updates
            // depending on whether the id already exists.
            dao(context, (Class<T>) record.getClass()).createOrUpdate(record);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Creates all three tables on first open. A failure stops the open with an unchecked
            // exception.
            TableUtils.createTable(connectionSource, ObAudioUserData.class);
            TableUtils.createTable(connectionSource, ObAudioChapterData.class);
            TableUtils.createTable(connectionSource, ObAudioLastseen.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
