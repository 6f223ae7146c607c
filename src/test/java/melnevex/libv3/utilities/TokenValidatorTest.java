package melnevex.libv3.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.ServiceTestCase;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ookbeeme.service.response.AuthToken;
import melnevex.lib.ookbeeme.service.response.TokenValidationResult;
import melnevex.libv3.listener.ValidationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenValidatorTest extends ServiceTestCase {
    private FragmentActivity activity;
    private final List<String> results = new ArrayList<String>();

    private final ValidationListener listener = new ValidationListener() {
        @Override
        public void onSuccess(TokenValidationResult result) {
            results.add("valid");
        }

        @Override
        public void onFailure(ServiceError error) {
            results.add("failed " + error.getStatusCode());
        }

        @Override
        public void onOffline() {
            results.add("offline");
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(FragmentActivity.class);
        TokenValidator.state = TokenValidator.State.Idle;
    }

    private void validate() throws Exception {
        final int before = results.size();
        new TokenValidator(activity, spice, listener, false);
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() > before;
            }
        });
    }

    @Test
    public void aSignedInTokenIsValidOnceAndABadOneAnswers401() throws Exception {
        Account alice = SpiceTestSupport.signIn("alice@example.com", "alice-pass");
        validate();
        assertEquals(TokenValidator.State.Validated, TokenValidator.state);
        new TokenValidator(activity, spice, listener, false);
        assertEquals(1, results.size());

        TokenValidator.state = TokenValidator.State.Idle;
        SessionManager.getInstance().setSession(alice, new AuthToken(101, "tok-forged", null));
        validate();
        assertEquals("[valid, failed 401]", results.toString());
        assertEquals(TokenValidator.State.Idle, TokenValidator.state);
    }

    @Test
    public void withoutANetworkTheCheckIsOffline() throws Exception {
        SpiceTestSupport.signIn("alice@example.com", "alice-pass");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new TokenValidator(activity, spice, listener, false);
        assertEquals("[offline]", results.toString());
        assertEquals(TokenValidator.State.Idle, TokenValidator.state);
    }
}
