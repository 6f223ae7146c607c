/*
 * Keeps the app's current account and the service object together in one shared instance. It
 * starts with a guest account carrying a new AuthToken. setSession swaps in a signed-in account,
 * and isLoggedIn counts the session as signed in only when that account's token and its access
 * token are both non-null. Reads and writes of the account are synchronized, and the get...
 * aliases all route through getAccount.
 */
package melnevex.lib.ookbeeme.service;

import melnevex.lib.ookbeeme.service.response.AuthToken;

/** The one session of the app: the signed-in account (a guest when signed out) and the service it signs in to. */
public class SessionManager<S> {

    private static final SessionManager<MelnevexService> INSTANCE = new SessionManager<MelnevexService>(new MelnevexService());

    private final S service;
    private Account account = new Account("Guest");

    public SessionManager(S service) {
        this.service = service;
        account.setToken(new AuthToken());
    }

    public static SessionManager<MelnevexService> getInstance() {
        return INSTANCE;
    }

    /**
     * The token is attached before the account is published, and both steps happen under the lock,
     * so no synchronized reader sees the new account without its token.
     */
    public synchronized void setSession(Account account, AuthToken token) {
        account.setToken(token);
        this.account = account;
    }

    public synchronized boolean isLoggedIn() {
        return account.getToken() != null && account.getToken().getAccessToken() != null;
    }

    public synchronized Account getAccount() {
        return account;
    }

    public S getService() {
        return service;
    }

    public SessionManager<S> getSession() {
        return this;
    }

    public Account getUserData() {
        return getAccount();
    }

    public Account getUser() {
        return getAccount();
    }

    public Account getCurrentUser() {
        return getAccount();
    }

    public Account getAudioAccount() {
        return getAccount();
    }

    /**
     * Reads the key from whichever account is current, so the guest's key is returned until
     * setSession runs.
     */
    public String getStorageKey() {
        return getAccount().getUserKey();
    }
}
