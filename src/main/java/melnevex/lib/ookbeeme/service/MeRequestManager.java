package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.SpiceService;

public class MeRequestManager extends ServiceRequestManager {

    public MeRequestManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }
}
