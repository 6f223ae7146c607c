/*
 * Passes the given SpiceService class to ServiceRequestManager and adds nothing.
 */
package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.SpiceService;

public class AppSpiceManager extends ServiceRequestManager {

    public AppSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }
}
