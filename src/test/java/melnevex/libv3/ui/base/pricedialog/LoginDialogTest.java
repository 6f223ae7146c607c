package melnevex.libv3.ui.base.pricedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import melnevex.lib.config.UserInfo;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ookbeeme.service.response.BookPromotion;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.LoginListener;
import melnevex.standin.BackendStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    private BackendStandIn backend;
    private final List<String> events = new ArrayList<String>();

    @After
    public void tearDown() {
        backend.stop();
        SpiceTestSupport.signOut();
    }

    @Test
    public void aWrongPasswordIsRefusedThenTheRightOneSignsIn() throws Exception {
        backend = SpiceTestSupport.startBackend();
        SpiceTestSupport.bindSpiceService();
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final LoginDialog dialog = new LoginDialog(activity, new LoginListener() {
            @Override
            public void onLoggedIn(UserInfo userInfo, boolean finished) {
                events.add("in " + userInfo.getAccount().getUserId());
            }

            @Override
            public void onRegistered() {
            }

            @Override
            public void onLoggedInWith(String method) {
                events.add(method);
            }

            @Override
            public void onSharePromotion(String code, BookPromotion promotion) {
            }
        }, true);
        dialog.show();
        final TextView error = (TextView) dialog.findViewById(ResourceIds.ViewIds.login_error);
        ((EditText) dialog.findViewById(ResourceIds.ViewIds.login_email)).setText("alice@example.com");
        ((EditText) dialog.findViewById(ResourceIds.ViewIds.login_password)).setText("bob-pass");
        dialog.findViewById(ResourceIds.ViewIds.login_button).performClick();
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getText().length() > 0;
            }
        });
        assertEquals("Wrong e-mail or password.", error.getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(SessionManager.getInstance().isLoggedIn());

        ((EditText) dialog.findViewById(ResourceIds.ViewIds.login_password)).setText("alice-pass");
        dialog.findViewById(ResourceIds.ViewIds.login_button).performClick();
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !events.isEmpty();
            }
        });
        assertEquals("[Email, in 101]", events.toString());
        assertFalse(dialog.isShowing());
        assertTrue(SessionManager.getInstance().isLoggedIn());
        assertTrue(new File(activity.getFilesDir(), "token.ob").exists());
    }
}
