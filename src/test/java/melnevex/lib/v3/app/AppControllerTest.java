/*
 * Checks that AppController.getInstance is the Robolectric application itself, and that getTracker
 * builds the app tracker once and returns the same Tracker object on later calls.
 */
package melnevex.lib.v3.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.TrackerHolder;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    @Test
    public void theApplicationKeepsOneTrackerPerType() {
        AppController app = AppController.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        Tracker tracker = app.getTracker(TrackerHolder.TrackerType.APP_TRACKER);
        assertNotNull(tracker);
        assertSame(tracker, app.getTracker(TrackerHolder.TrackerType.APP_TRACKER));
    }
}
