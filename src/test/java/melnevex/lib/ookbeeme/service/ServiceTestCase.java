/*
 * Gives each Robolectric service test a running back end on a loopback port and a started
 * SpiceServiceManager before it. After the test it stops both and returns to a guest session. call
 * and assertStatus run one request to its answer through SpiceTestSupport.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import melnevex.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.octo.android.robospice.request.SpiceRequest;

/** Base of service tests (any area may extend it): the stand-in on loopback and a started SpiceServiceManager, guest session after. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestCase {

    protected BackendStandIn backend;
    protected SpiceServiceManager spice;

    @Before
    public void startBackEnd() throws Exception {
        backend = SpiceTestSupport.startBackend();
        spice = SpiceTestSupport.startSpice();
    }

    @After
    public void stopBackEnd() {
        // Teardown runs in the reverse order of setup, and signOut comes last so the shared
        // ServiceManager session is a guest again whichever test ran before.
        spice.stop();
        backend.stop();
        SpiceTestSupport.signOut();
    }

    /**
     * Waits, pumping the main looper for up to 20 s, until this request's callback fires. A
     * success comes back as the value and an error answer is thrown as ServiceError.
     */
    protected <T> T call(SpiceRequest<T> request) throws Exception {
        return SpiceTestSupport.call(spice, request);
    }

    /** The request's error answer reaches the failure method with this status. */
    protected void assertStatus(int status, SpiceRequest<?> request) throws Exception {
        try {
            call(request);
            // Reached only when the request succeeded. fail throws AssertionError, which is not a
            // ServiceError, so it escapes the catch below and fails the test.
            fail("no error answer");
        } catch (ServiceError e) {
            assertEquals(status, e.getStatusCode());
        }
    }
}
