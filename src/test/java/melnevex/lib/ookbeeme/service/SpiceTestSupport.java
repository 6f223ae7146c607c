/*
 * Shared plumbing for Robolectric tests that talk to the back end. startBackend launches
 * BackendStandIn on a free loopback port and writes its base URL to ServiceConfig.PROPERTY.
 * bindSpiceService registers a real RoboSpice service with the shadow application, and call and
 * waitFor pump the main looper until an answer arrives. reset clears static state across the app's
 * singletons so every test starts from nothing, and signIn and signOut set the ServiceManager
 * session. A test starts the back end, then binds or starts spice, optionally signs in, and stops
 * the back end, the manager and the session afterwards.
 */
package melnevex.lib.ookbeeme.service;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import melnevex.lib.DownloadManager;
import melnevex.lib.TaskQueue;
import melnevex.lib.core.EventBus;
import melnevex.lib.ookbeeme.service.response.AuthToken;
import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.utilities.TokenValidator;
import melnevex.libv3.utilities.UsageStorageManager;
import melnevex.standin.BackendStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.request.SpiceRequest;
import com.shop.CartManager;

/**
 * For Robolectric tests of any area: the back-end stand-in on a loopback port (the base-URL setting points at it),
 * RoboSpice's JacksonSpringAndroidSpiceService bound for bindService as on a device, and waiting for answers.
 */
public final class SpiceTestSupport {
    /**
     * The service from the last bindSpiceService call, or null. reset destroys it and clears this
     * field so its requests do not outlive the test.
     */
    private static JacksonSpringAndroidSpiceService service;

    private SpiceTestSupport() {
    }

    /** Starts the stand-in on a free loopback port and points the service layer at it; stop() it after the test. */
    public static BackendStandIn startBackend() throws Exception {
        return startBackend(BackendStandIn.DEFAULT_DATA);
    }

    /** startBackend() on another data file, such as one from dataFile. */
    public static BackendStandIn startBackend(String dataFile) throws Exception {
        // Port 0 lets the system pick any free port, and getBaseUrl reports the one chosen. The
        // system property is how the service layer finds the back end.
        BackendStandIn backend = BackendStandIn.start(0, dataFile);
        System.setProperty(ServiceConfig.PROPERTY, backend.getBaseUrl());
        return backend;
    }

    /** The stand-in's own data, for a test to change and write out with dataFile. */
    public static JSONObject backendData() throws Exception {
        // Parses the default data file afresh on every call, so changes to the returned object
        // stay in memory until dataFile writes them to a separate file.
        return new JSONObject(new String(Files.readAllBytes(new File(BackendStandIn.DEFAULT_DATA).toPath()), "UTF-8"));
    }

    /** The stand-in's data plus count older paid fiction books, "Old Book 0" (B9100) and on. */
    public static JSONObject backendDataWithOldBooks(int count) throws Exception {
        JSONObject data = backendData();
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < count; i++) {
            // For count 3 this appends codes B9100, B9101 and B9102 with ids 9100 to 9102 and
            // titles Old Book 0 to Old Book 2. A count of 0 leaves the items unchanged.
            items.put(new JSONObject().put("code", "B9" + (100 + i)).put("id", 9100 + i).put("type", "book").put("title", "Old Book " + i)
                    .put("author", "A").put("category", "fiction").put("price", 10).put("releaseDate", "2014-01-01").put("rate", 3));
        }
        return data;
    }

    /** Writes the data to a temporary file, deleted when the tests end, and gives its path. */
    public static String dataFile(JSONObject data) throws Exception {
        File file = File.createTempFile("catalogue", ".json");
        // deleteOnExit removes the file when the JVM exits, not after each test, so several files
        // can exist during one run.
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        return file.getPath();
    }

    /** Registers a real JacksonSpringAndroidSpiceService, so SpiceManager.start(context) binds to it and runs requests. */
    public static void bindSpiceService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate. Its binder is then registered
        // with the shadow application, so a bindService for this component gets it without a real
        // service connection.
        service = Robolectric.setupService(JacksonSpringAndroidSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JacksonSpringAndroidSpiceService.class),
                service.onBind(null));
        // on a device unbinding does not call onServiceDisconnected (RoboSpice's stop() would fail on it)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Each test starts as a fresh process would (melnevex.lib.v3.app.TestAppController calls this): the last test's spice
     * service ends with its requests, and the singletons drop its session, screens, observers, queues, cart and flags.
     */
    public static void reset() {
        // Destroying the previous test's service ends the requests it still holds, so none of them
        // answers into the next test.
        if (service != null) {
            service.onDestroy();
            service = null;
        }
        signOut();
        EventBus.getInstance().deleteObservers();
        // isInited guards destroy so that reset also works for tests that never used ImageLoader.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        TaskQueue.getInstance().cancelAll();
        TaskQueue.getInstance().init(null, null);
        DownloadManager.getInstance().clearAll();
        set(DownloadManager.class, "instance", new DownloadManager());
        set(DialogManager.class, "instance", null);
        StorageManager.init(null, null);
        set(UsageStorageManager.class, "instance2", null);
        set(StorageManager.class, "instance", null);
        CartManager.resetTotal();
        CartManager.priceItems.clear();
        CartManager.itemNames.clear();
        CartManager.bookItems.clear();
        CartManager.payItems.clear();
        CartManager.isCheckoutPending = CartManager.isTablet = CartManager.isPromoApplied = CartManager.isTokenChecked = false;
        TokenValidator.state = TokenValidator.State.Idle;
        FragmentTabs.instance = null;
        // Every static boolean of FragmentTabs is found by reflection and set to false, so flags
        // not named in this method are reset as well.
        for (Field field : FragmentTabs.class.getDeclaredFields()) {
            if (field.getType() == boolean.class && Modifier.isStatic(field.getModifiers())) {
                set(FragmentTabs.class, field.getName(), false);
            }
        }
    }

    /**
     * Writes a static field by name, whether it is private or not. A missing or inaccessible field
     * becomes an IllegalStateException, so reset fails loudly instead of leaving state behind.
     */
    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True while another thread runs the app's code (a request, a download, a sync, an image) or the stand-in answers;
     * a thread that sleeps or waits (a polling loop, an idle pool) is not working.
     */
    public static boolean backgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            // The calling thread is excluded because it is the one polling. Only RUNNABLE or
            // BLOCKED threads count, so threads in WAITING or TIMED_WAITING never make the result
            // true.
            boolean working = thread.getKey() != Thread.currentThread() && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED);
            // A thread that does not count gets an empty frame array, so the inner loop does
            // nothing for it.
            for (StackTraceElement frame : working ? thread.getValue() : new StackTraceElement[0]) {
                String name = frame.getClassName();
                // Any frame on the stack matches, not only the top one. The melnevex. prefix also
                // covers BackendStandIn's classes, so a thread busy answering a request counts as
                // busy too.
                if (name.startsWith("melnevex.") || name.startsWith("com.octo.android.robospice.request.")
                        || name.startsWith("com.nostra13.universalimageloader.core.LoadAndDisplay")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until done is true and no other thread has worked for the app over 5 polls; fails after 20 s. */
    public static void waitForQuiet(final Callable<Boolean> done) throws Exception {
        // A one-element array lets the anonymous Callable keep a count across polls.
        final int[] quiet = {0};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Any poll where done is false or a thread is busy resets the count to 0. Five
                // quiet polls in a row, with at least four 10 ms sleeps between them, end the
                // wait.
                quiet[0] = done.call() && !backgroundBusy() ? quiet[0] + 1 : 0;
                return quiet[0] >= 5;
            }
        });
    }

    /** Runs the main looper (where RoboSpice answers) until done is true; fails after 20 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is checked only between polls, so a done callable that blocks by itself can
        // run past 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the back end");
            }
            // Idling runs everything posted to the main looper, including RoboSpice callbacks. The
            // sleep gives the background threads time to work between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the request on the started manager and answers its result; an error answer (onFailure) is thrown as the ServiceError. */
    public static <T> T call(SpiceManager spice, SpiceRequest<T> request) throws Exception {
        // Filled by whichever callback fires first; null means no answer has arrived yet.
        final Object[] outcome = new Object[1];
        spice.execute(request, new ServiceCallback<T>() {
            @Override
            public void onSuccess(T result) {
                // A null result is stored as an empty Object[] marker so the wait below can tell a
                // successful null apart from no answer. The marker is turned back into null before
                // returning.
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
        // The manager is started on the application, so its bindService reaches the service
        // registered by bindSpiceService just above.
        SpiceServiceManager spice = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
        spice.start(RuntimeEnvironment.getApplication());
        return spice;
    }

    /** Signs in with the stand-in's user (data file: alice@example.com/alice-pass, bob@example.com/bob-pass) as the session. */
    public static Account signIn(String email, String password) throws Exception {
        // Login runs directly on the test thread over its own RestTemplate with a Jackson
        // converter, not through a spice manager. signIn therefore works before any manager has
        // been started.
        AuthenticationApi auth = ServiceManager.getInstance().getSession().getService().authentication();
        melnevex.lib.ookbeeme.service.request.AuthorizedRequest<melnevex.lib.ookbeeme.service.response.TokenResponse> request =
                auth.requestLogin("test", email, password);
        RestTemplate rest = new RestTemplate();
        rest.getMessageConverters().add(new MappingJacksonHttpMessageConverter());
        request.setRestTemplate(rest);
        // If the login request throws, setSession is never reached and the previous session stays
        // in place.
        AuthToken token = request.loadDataFromNetwork().getData();
        Account account = new Account(email);
        ServiceManager.getInstance().setSession(account, token);
        return account;
    }

    /** startBackend() and bindSpiceService() with Alice signed in. */
    public static BackendStandIn startBackendAsAlice() throws Exception {
        BackendStandIn backend = startBackend();
        // The service is bound but no manager is started here, so the caller starts its own
        // AppSpiceManager.
        bindSpiceService();
        signIn("alice@example.com", "alice-pass");
        return backend;
    }

    /** Back to a guest session. */
    public static void signOut() {
        // A new Account named Guest with an empty AuthToken replaces any signed-in session. Both
        // reset and test teardowns call this.
        ServiceManager.getInstance().setSession(new Account("Guest"), new AuthToken());
    }
}
