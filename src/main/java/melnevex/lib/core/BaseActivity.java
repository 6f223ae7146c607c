/*
 * Makes each activity name its screen and finish its set-up in onReady(), which runs from
 * onPostCreate, after onCreate and any restored state.
 */
package melnevex.lib.core;

import android.os.Bundle;

/**
 * The app's screens: each names itself for analytics (tracked on start when not empty) and is told when it is set up.
 */
public abstract class BaseActivity extends TrackingActivity {
    protected abstract String getScreenName();

    protected abstract void onReady();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onReady();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every onStart, so returning to the activity reports the screen again;
        // getScreenName() must not return null.
        if (!getScreenName().isEmpty()) {
            getTracker().trackScreen(getScreenName());
        }
    }
}
