/*
 * Keeps one app-wide AppManager that creates, on first use, a single request manager backed by the
 * Jackson Spring spice service.
 */
package melnevex.lib.v3.app;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import melnevex.lib.ookbeeme.service.SpiceServiceManager;

/** App-wide services that are not tied to a screen: the shared request (spice) manager. */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private SpiceManager spiceManager;

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Returns this same instance, so callers reach the services through it.
     */
    public AppManager getServiceProvider() {
        return this;
    }

    public synchronized SpiceManager getSpiceManager() {
        // Created under the lock on first use, so every caller gets the same manager.
        if (spiceManager == null) {
            spiceManager = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
        }
        return spiceManager;
    }
}
