/*
 * Tests sign-in through AuthenticationApi and the session held by the ServiceRegistry singleton. A
 * login returns an AuthToken, which setSession stores with an Account; the account then gives the
 * user id and profile. The tests also check validating and refreshing that token, refusing a wrong
 * password or a forged token, and rebuilding an Account from its saved token JSON.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import melnevex.lib.ookbeeme.service.response.AuthToken;

import org.junit.Test;

public class AuthenticationApiTest extends ServiceTestCase {

    /**
     * The API comes from the session before anyone signs in, so login goes through it while no
     * account is set.
     */
    private final AuthenticationApi auth = ServiceRegistry.getInstance().getSession().getService().authentication();

    @Test
    public void signInWithTheRightPasswordOpensTheSession() throws Exception {
        AuthToken token = call(auth.requestLogin("app", "alice@example.com", "alice-pass")).getData();
        // Storing the token with an account is what the session, user id and profile checks below
        // read from.
        ServiceRegistry.getInstance().setSession(new Account("alice@example.com"), token);

        Account account = ServiceRegistry.getInstance().getSession().getAccount();
        assertTrue(ServiceRegistry.getInstance().getSession().isLoggedIn());
        assertEquals(101, account.getToken().getUserId());
        assertEquals("101", account.getProfile().getId());
        assertEquals("Alice Reader", account.getProfile().getName());
        // Validation answers the id of the user the token belongs to: 101.
        assertEquals(101, (int) call(auth.requestValidateToken("app", 101, token.getAccessToken())).getData());
        // For this backend, refreshing hands back the same access token string.
        assertEquals(token.getAccessToken(),
                call(auth.requestRefreshToken("app", 101, token.getAccessToken())).getData().getAccessToken());
    }

    @Test
    public void wrongPasswordAndBadTokenAreRefused() throws Exception {
        assertStatus(401, auth.requestLogin("app", "alice@example.com", "bob-pass"));
        assertStatus(401, auth.requestValidateToken("app", 101, "tok-forged"));
        // Refused logins leave no session behind.
        assertFalse(ServiceRegistry.getInstance().getSession().isLoggedIn());
    }

    @Test
    public void savedSessionComesBackFromItsJson() throws Exception {
        Account signedIn = SpiceTestSupport.signIn("bob@example.com", "bob-pass");
        // The round trip through getTokenJson keeps user id 102, the access token and the email;
        // this user is not a member.
        Account restored = Account.fromTokenJson(signedIn.getTokenJson());
        assertEquals(102, restored.getUserId());
        assertEquals(signedIn.getToken().getAccessToken(), restored.getToken().getAccessToken());
        assertEquals("bob@example.com", restored.getProfile().getEmail());
        assertFalse(restored.isMember());
    }
}
