/*
 * Abstract application base that keeps analytics trackers in a map keyed by TrackerType.
 * getTracker is left to subclasses, which decide how trackers are created and stored in that map.
 * It also exposes content type strings and numeric type codes as shared static fields.
 */
package melnevex.lib;

import java.util.HashMap;

/**
 * Use for having tracker objects.
 */
public abstract class TrackerHolder extends android.support.multidex.MultiDexApplication {

    /**
     * These fields are static but not final, so any code can reassign them at runtime.
     */
    public static String BOOK_TYPE = "book";
    public static String MAGAZINE_TYPE = "magazine";
    public static String NEWSPAPER_TYPE = "newspaper";
    public static String AUDIO_TYPE = "audio";
    public static String COMIC_TYPE = "comic";

    /**
     * Each code equals its numeric suffix, from 1 through 11.
     */
    public static int TYPE_CODE_1 = 1;
    public static int TYPE_CODE_2 = 2;
    public static int TYPE_CODE_3 = 3;
    public static int TYPE_CODE_4 = 4;
    public static int TYPE_CODE_5 = 5;
    public static int TYPE_CODE_6 = 6;
    public static int TYPE_CODE_7 = 7;
    public static int TYPE_CODE_8 = 8;
    public static int TYPE_CODE_9 = 9;
    public static int TYPE_CODE_10 = 10;
    public static int TYPE_CODE_11 = 11;

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerType
    {
        /**
         * APP_TRACKER is currently the only key for the trackers map.
         */
        APP_TRACKER };
    /**
     * The {@link HashMap} to store all trackers
     */
    HashMap<TrackerType, com.google.android.gms.analytics.Tracker> trackers = new HashMap<TrackerType, com.google.android.gms.analytics.Tracker>();
    /**
     * Returns the live map, not a copy, so changes made through it affect every caller.
     */
    protected HashMap<TrackerType, com.google.android.gms.analytics.Tracker> getTrackers() {
        return trackers;
    }
    abstract public com.google.android.gms.analytics.Tracker getTracker(TrackerType trackerId);
}
