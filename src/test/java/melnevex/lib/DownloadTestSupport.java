package melnevex.lib;

import static melnevex.lib.ookbeeme.service.SpiceTestSupport.call;

import android.support.v4.app.FragmentActivity;

import java.util.concurrent.Callable;

import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.util.StorageManager;
import melnevex.standin.BackendStandIn;

import org.robolectric.Robolectric;

/** The downloads' tests: the stand-in with Alice signed in, an activity, and her library items. */
public class DownloadTestSupport {
    public BackendStandIn backend;
    public SpiceServiceManager spice;
    public FragmentActivity activity;

    public void setUp() throws Exception {
        backend = SpiceTestSupport.startBackend();
        spice = SpiceTestSupport.startSpice();
        SpiceTestSupport.signIn("alice@example.com", "alice-pass");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StorageManager.init(activity, null);
    }

    public void tearDown() {
        DownloadManager.getInstance().clearAll();
        TaskQueue.getInstance().clear();
        spice.stop();
        backend.stop();
        SpiceTestSupport.signOut();
    }

    /** Alice's library item with this code, as the shelf holds it. */
    public UserLibraryInfo item(String code) throws Exception {
        for (GetMagazineLibraryInfo info : call(spice, ServiceManager.getInstance().getLibraryApi()
                .requestGetAllLibrary("101", "app", "en")).getData().getList()) {
            if (info.getCode().equals(code)) {
                return new UserLibraryInfo(info);
            }
        }
        throw new AssertionError(code);
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        SpiceTestSupport.waitFor(done);
    }
}
