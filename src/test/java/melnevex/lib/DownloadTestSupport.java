/*
 * JUnit rule that gives each download test a running backend and spice service, a signed-in user
 * 101 and a built FragmentActivity that StorageManager is initialised with. Tests ask it for
 * library items or PdfIssueReader downloads by code, then block on nextStartedActivity or
 * waitUntilDone until the asynchronous work shows a result. When each test ends, it empties the
 * DownloadManager and TaskQueue singletons, stops both services and signs out.
 */
package melnevex.lib;

import static melnevex.lib.ookbeeme.service.SpiceTestSupport.call;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.Callable;

import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.util.StorageManager;
import melnevex.standin.BackendStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/** The downloads' tests' rule: the stand-in with Alice signed in, an activity, and her library items. */
public class DownloadTestSupport extends ExternalResource {
    public BackendStandIn backend;
    public SpiceServiceManager spice;
    public FragmentActivity activity;

    @Override
    protected void before() throws Exception {
        backend = SpiceTestSupport.startBackend();
        spice = SpiceTestSupport.startSpice();
        SpiceTestSupport.signIn("alice@example.com", "alice-pass");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // StorageManager needs a context, so it is set up only after the activity has been built.
        StorageManager.init(activity, null);
    }

    @Override
    protected void after() {
        // The download singletons live across tests, so clearing them keeps one test's queued or
        // paused work out of the next.
        DownloadManager.getInstance().clearAll();
        TaskQueue.getInstance().clear();
        spice.stop();
        backend.stop();
        SpiceTestSupport.signOut();
    }

    /** Alice's library item with this code, as the shelf holds it. */
    public UserLibraryInfo item(String code) throws Exception {
        // Every call fetches the whole library of user 101 through spice, then scans it for the
        // code; an unknown code fails the test with an AssertionError carrying that code instead
        // of returning null.
        for (GetMagazineLibraryInfo info : call(spice, ServiceManager.getInstance().getLibraryApi()
                .requestGetAllLibrary("101", "app", "en")).getData().getList()) {
            if (info.getCode().equals(code)) {
                return new UserLibraryInfo(info);
            }
        }
        throw new AssertionError(code);
    }

    /** A PDF issue download of Alice's item with this code. */
    public PdfIssueReader reader(String code) throws Exception {
        // Each call makes a new reader from a new lookup, so two calls with the same code give two
        // separate downloads.
        return new PdfIssueReader("101", activity, item(code), null, false);
    }

    /** Waits for the activity to start another and answers that intent. */
    public Intent nextStartedActivity() throws Exception {
        // Peeking leaves the intent in the queue while polling; getNextStartedActivity then takes
        // it off once it is there.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Polls the item's isDone flag through the shared wait helper.
     */
    public static void waitUntilDone(final DownloadItem item) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item.isDone();
            }
        });
    }

    /**
     * All download waits go through the one SpiceTestSupport polling helper.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        SpiceTestSupport.waitFor(done);
    }
}
