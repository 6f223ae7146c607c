/*
 * Built from the signed-in Account at login; it stores no fields of its own.
 */
package melnevex.lib.config;

import melnevex.lib.ookbeeme.service.Account;

/** The user who has just signed in, as the login dialog hands it to LoginListener.onLoggedIn. */
public class UserInfo {
    public UserInfo(Account account) {
    }
}
