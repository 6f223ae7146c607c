/*
 * Carries one event through EventBus: an int type, one of the constants below, and an optional
 * payload. Both are fixed at construction, so the same event can go to many observers unchanged.
 */
package melnevex.lib.core;

/** A message on the app's EventBus: what happened (type) and its value, if any. */
public class AppEvent {
    public static final int LOGGED_IN = 1;
    public static final int LOGGED_OUT = 2;
    public static final int TRACKING_MODE_CHANGED = 3;
    public static final int DOWNLOAD_COUNT_CHANGED = 4;
    public static final int MATURE_CHANGED = 5;
    public static final int MATURE_CONTENT_DECLINED = 6;
    public static final int PROFILE_UPDATED = 7;

    private final int type;
    private final Object data;

    /**
     * data may be null; observers compare getType() with the constants and cast getData()
     * themselves.
     */
    public AppEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
