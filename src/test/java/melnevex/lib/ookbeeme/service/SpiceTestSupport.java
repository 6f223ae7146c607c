package melnevex.lib.ookbeeme.service;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import melnevex.lib.ookbeeme.service.response.AuthToken;
import melnevex.standin.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * For Robolectric tests of any area: the back-end stand-in on a loopback port (the base-URL setting points at it),
 * RoboSpice's JacksonSpringAndroidSpiceService bound for bindService as on a device, and waiting for answers.
 */
public final class SpiceTestSupport {

    private SpiceTestSupport() {
    }

    /** Starts the stand-in on a free loopback port and points the service layer at it; stop() it after the test. */
    public static BackendStandIn startBackend() throws Exception {
        BackendStandIn backend = BackendStandIn.start(0);
        System.setProperty(ServiceConfig.PROPERTY, backend.getBaseUrl());
        return backend;
    }

    /** Registers a real JacksonSpringAndroidSpiceService, so SpiceManager.start(context) binds to it and runs requests. */
    public static void bindSpiceService() {
        Application app = RuntimeEnvironment.getApplication();
        JacksonSpringAndroidSpiceService service = Robolectric.setupService(JacksonSpringAndroidSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JacksonSpringAndroidSpiceService.class),
                service.onBind(null));
        // on a device unbinding does not call onServiceDisconnected (RoboSpice's stop() would fail on it)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Runs the main looper (where RoboSpice answers) until done is true; fails after 20 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the back end");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the request on the started manager and answers its result; an error answer (onFailure) is thrown as the ServiceError. */
    public static <T> T call(SpiceManager spice, SpiceRequest<T> request) throws Exception {
        final Object[] outcome = new Object[1];
        spice.execute(request, new ServiceCallback<T>() {
            @Override
            public void onSuccess(T result) {
                outcome[0] = result == null ? new Object[0] : result;
            }

            @Override
            public void onFailure(ServiceError error) {
                outcome[0] = error;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome[0] != null;
            }
        });
        if (outcome[0] instanceof ServiceError) {
            throw (ServiceError) outcome[0];
        }
        @SuppressWarnings("unchecked")
        T result = outcome[0] instanceof Object[] ? null : (T) outcome[0];
        return result;
    }

    /** Starts the stand-in, binds the spice service and starts a manager on the application. */
    public static SpiceServiceManager startSpice() {
        bindSpiceService();
        SpiceServiceManager spice = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
        spice.start(RuntimeEnvironment.getApplication());
        return spice;
    }

    /** Signs in with the stand-in's user (data file: alice@example.com/alice-pass, bob@example.com/bob-pass) as the session. */
    public static Account signIn(String email, String password) throws Exception {
        AuthenticationApi auth = ServiceManager.getInstance().getSession().getService().authentication();
        melnevex.lib.ookbeeme.service.request.AuthorizedRequest<melnevex.lib.ookbeeme.service.response.TokenResponse> request =
                auth.requestLogin("test", email, password);
        RestTemplate rest = new RestTemplate();
        rest.getMessageConverters().add(new MappingJacksonHttpMessageConverter());
        request.setRestTemplate(rest);
        AuthToken token = request.loadDataFromNetwork().getData();
        Account account = new Account(email);
        ServiceManager.getInstance().setSession(account, token);
        return account;
    }

    /** Back to a guest session. */
    public static void signOut() {
        ServiceManager.getInstance().setSession(new Account("Guest"), new AuthToken());
    }
}
