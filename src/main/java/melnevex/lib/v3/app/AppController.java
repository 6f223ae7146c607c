/*
 * Serves as the application object. On create it publishes itself through a static getter and
 * AppGlobals, then runs app startup. It also creates analytics trackers when they are first asked
 * for, one per tracker type.
 */
package melnevex.lib.v3.app;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import melnevex.lib.TrackerHolder;
import melnevex.lib.v3.util.AppGlobals;
import melnevex.libv3.ResourceIds;

/** The application: holds the one instance and the analytics trackers. */
public class AppController extends TrackerHolder {
    private static AppController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static references are set before startup runs, so startup code can already reach the
        // instance and AppGlobals.context.
        instance = this;
        AppGlobals.context = this;
        melnevex.libv3.utilities.AppStartup.init(this);
    }

    public static AppController getInstance() {
        return instance;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public synchronized Tracker getTracker(TrackerType trackerId) {
        // Synchronized, so two threads can't create two trackers for the same type. Every type
        // uses the same tracking id.
        if (!getTrackers().containsKey(trackerId)) {
            getTrackers().put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(ResourceIds.StringIds.ga_tracking_id)));
        }
        return getTrackers().get(trackerId);
    }
}
