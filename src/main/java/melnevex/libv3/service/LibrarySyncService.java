/*
 * Each start runs UsageStorageManager.LibraryHelper.fetchLibrary with this service as context and
 * with its own spice manager. The service stops itself when the result arrives, whether or not
 * anything was saved, and the spice manager is stopped in onDestroy.
 */
package melnevex.libv3.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.arasthel.asyncjob.AsyncJob;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.libv3.utilities.UsageStorageManager;

/** Started by the sync alarm: fetches the user's library from the back end into the local database. */
public class LibrarySyncService extends Service {
    private SpiceServiceManager spiceManager = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UsageStorageManager.LibraryHelper.fetchLibrary(spiceManager, this, new AsyncJob.AsyncResultAction<Boolean>() {
            @Override
            public void onResult(Boolean saved) {
                stopSelf();
            }
        });
        // If the system kills the process during a fetch, the service is not restarted with this
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        spiceManager.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding is refused.
        return null;
    }
}
