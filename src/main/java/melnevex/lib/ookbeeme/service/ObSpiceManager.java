/*
 * Passes the given SpiceService class to ServiceRequestManager and adds nothing.
 */
package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.SpiceService;

public class ObSpiceManager extends ServiceRequestManager {

    public ObSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }
}
