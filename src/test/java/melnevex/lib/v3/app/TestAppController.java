/*
 * Clears shared static state through SpiceTestSupport.reset before AppController.onCreate runs, so
 * every test's application starts empty.
 */
package melnevex.lib.v3.app;

import melnevex.lib.ookbeeme.service.SpiceTestSupport;

/** Robolectric creates this ("Test" + the manifest's application) for every test: each starts as a fresh process. */
public class TestAppController extends AppController {
    @Override
    public void onCreate() {
        SpiceTestSupport.reset();
        super.onCreate();
    }
}
