/*
 * Starts RoboSpice only after ServiceConfig has its Context, and stops it only while it is
 * running.
 */
package melnevex.lib.ookbeeme.service;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;

/** The app's RoboSpice manager; starting it also gives the service layer its Context (base-URL setting). */
public class SpiceServiceManager extends SpiceManager {

    public SpiceServiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }

    @Override
    public synchronized void start(Context context) {
        // Init comes first, so ServiceConfig is set up before super.start begins RoboSpice.
        ServiceConfig.init(context);
        super.start(context);
    }

    public void stop() {
        // A manager that was never started, or is already stopped, is left as it is; otherwise
        // shouldStop asks RoboSpice to shut down.
        if (isStarted()) {
            shouldStop();
        }
    }
}
