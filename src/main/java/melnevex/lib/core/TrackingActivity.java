/*
 * Gives each activity a single AppTracker, made on the first getTracker() call and kept for the
 * rest of the activity's life.
 */
package melnevex.lib.core;

import android.support.v7.app.AppCompatActivity;

/**
 * An activity that reports to the app's analytics tracker.
 */
public abstract class TrackingActivity extends AppCompatActivity {
    private AppTracker tracker;

    public AppTracker getTracker() {
        if (tracker == null) {
            tracker = new AppTracker(this);
        }
        return tracker;
    }
}
