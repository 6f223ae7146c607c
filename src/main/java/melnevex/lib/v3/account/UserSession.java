/*
 * Keeps one eagerly created session object. Its birth date is only read here; nothing in this
 * class assigns it.
 */
package melnevex.lib.v3.account;

import java.util.Date;

/** The signed-in user's personal details known to this run of the app (none are received from the back end yet). */
public class UserSession {

    private static final UserSession instance = new UserSession();

    private Date birthDate;

    public static UserSession getInstance() {
        return instance;
    }

    public Date getBirthDate() {
        return birthDate;
    }
}
