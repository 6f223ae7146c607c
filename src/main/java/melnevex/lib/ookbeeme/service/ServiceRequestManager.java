/*
 * Only forwards the RoboSpice service class to SpiceServiceManager, so starting it also runs
 * ServiceConfig.init before RoboSpice starts.
 */
package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.SpiceService;

/** A SpiceServiceManager under the name the audio launcher takes. */
public class ServiceRequestManager extends SpiceServiceManager {

    public ServiceRequestManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }
}
