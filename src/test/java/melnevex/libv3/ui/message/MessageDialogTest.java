/*
 * Robolectric test of MessageDialog against the backend and Spice service started through
 * SpiceTestSupport. A proxy TabNavigationListener records every setMessageCount string, so the
 * test can follow the unread count as messages load and are clicked. It then opens a second dialog
 * to check that read state saved in app preferences survives. tearDown stops Spice before the
 * backend and signs out.
 */
package melnevex.libv3.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import melnevex.lib.CommonUtils;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.base.tab.TabNavigationListener;
import melnevex.standin.BackendStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
    private BackendStandIn backend;
    private SpiceServiceManager spice;
    private final List<String> counts = new ArrayList<String>();

    @After
    public void tearDown() {
        spice.stop();
        backend.stop();
        SpiceTestSupport.signOut();
    }

    /**
     * Only setMessageCount is recorded; every other listener call is ignored and answered with
     * null.
     */
    private final TabNavigationListener tabs = (TabNavigationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {TabNavigationListener.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("setMessageCount")) {
                        counts.add((String) args[0]);
                    }
                    return null;
                }
            });

    @Test
    public void messagesAreListedAndReadOnesStayRead() throws Exception {
        backend = SpiceTestSupport.startBackend();
        spice = SpiceTestSupport.startSpice();
        final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final MessageDialog dialog = new MessageDialog(false, tabs, spice, activity);
        dialog.show(activity.getSupportFragmentManager(), "");
        // Three unread messages are expected from the backend, so a reported "3" means loading has
        // finished.
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return counts.contains("3");
            }
        });
        ListView list = (ListView) dialog.getView().findViewById(ResourceIds.ViewIds.dialog_list);
        assertEquals(3, list.getCount());
        // Clicking the first message marks it read, which must drop the reported unread count from
        // 3 to 2.
        list.performItemClick(null, 0, 0);
        assertEquals("2", counts.get(counts.size() - 1));
        // Read state is kept as JSON in the app preferences under key_app_message, so a
        // "read":true entry must appear after the click.
        String saved = CommonUtils.getAppPreferences(activity).getString("key_app_message", "");
        assertTrue(saved, saved.contains("\"read\":true"));

        new MessageDialog(false, tabs, spice, activity).show(activity.getSupportFragmentManager(), "again");
        // Clearing after show() keeps only reports from the second dialog; the wait below treats a
        // "0" as not yet loaded, and the final count must be 2 because the read message stays
        // read.
        counts.clear();
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !counts.isEmpty() && !counts.contains("0");
            }
        });
        assertEquals("2", counts.get(counts.size() - 1));
    }
}
