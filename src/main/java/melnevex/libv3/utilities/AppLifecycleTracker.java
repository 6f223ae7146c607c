/*
 * Keeps two process-wide counters in one lazily made instance: screen starts minus destroys, and
 * toolbar action clicks, which are logged with both values on each click.
 */
package melnevex.libv3.utilities;

import android.util.Log;

/**
 * Counts the started main screens and the toolbar action clicks of this process.
 */
public class AppLifecycleTracker {
    private static AppLifecycleTracker instance;
    private int startedCount;
    private int actionClicks;

    public static synchronized AppLifecycleTracker getInstance() {
        if (instance == null) {
            instance = new AppLifecycleTracker();
        }
        return instance;
    }

    public void onActivityStarted() {
        startedCount++;
    }

    public void onActivityDestroyed() {
        // Clamped at zero, so a destroy with no matching start leaves 0, not -1.
        startedCount = Math.max(0, startedCount - 1);
    }

    public void onActionButtonClicked() {
        actionClicks++;
        Log.d("AppLifecycleTracker", "action clicks " + actionClicks + ", started " + startedCount);
    }
}
