/*
 * Owns one AuthenticationApi, created with the service and returned by every authentication()
 * call.
 */
package melnevex.lib.ookbeeme.service;

/** The back end the session signs in to. */
public class MelnevexService {

    private final AuthenticationApi authentication = new AuthenticationApi();

    public AuthenticationApi authentication() {
        return authentication;
    }
}
