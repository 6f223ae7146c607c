/*
 * Stores one ORMLite row per user and audio book holding the chapter last played. save looks the
 * row up through find, then either overwrites its chapter or builds a new row keyed by
 * String.valueOf(user), so repeated saves reuse the row that find returns.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/** The chapter a user last listened to in an audio book. */
@DatabaseTable(tableName = "ObAudioLastseen")
public class ObAudioLastseen {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String userId;
    @DatabaseField
    private int audiobookId;
    @DatabaseField
    private int chapter;

    public ObAudioLastseen() {
    }

    /** Null when nothing was heard yet. */
    public static ObAudioLastseen find(Object user, int audioBookId, Context context) {
        List<ObAudioLastseen> found = ObAudioDatabase.find(context, ObAudioLastseen.class, user, audioBookId);
        // Only the first match is used; if several rows exist for the pair, the others are
        // ignored.
        return found.isEmpty() ? null : found.get(0);
    }

    public static void save(Object user, int audioBookId, int chapter, Context context) {
        ObAudioLastseen lastseen = find(user, audioBookId, context);
        if (lastseen == null) {
            lastseen = new ObAudioLastseen();
            lastseen.userId = String.valueOf(user);
            lastseen.audiobookId = audioBookId;
        }
        lastseen.chapter = chapter;
        ObAudioDatabase.save(context, lastseen);
    }

    public int getChapter() {
        return chapter;
    }
}
