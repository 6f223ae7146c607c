/*
 * Holds one token, fixed when the object is built.
 */
package melnevex.lib.ookbeeme.service.request;

/** The signed-in user's access token, sent as the Authorization header. */
public class Authorization {

    private final String accessToken;

    public Authorization(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * A null token would give "Bearer null", which is why AuthorizedRequest sends the header only
     * when getAccessToken() is non-null.
     */
    public String getHeaderValue() {
        return "Bearer " + accessToken;
    }
}
