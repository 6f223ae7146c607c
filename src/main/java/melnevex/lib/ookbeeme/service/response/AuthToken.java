/*
 * The parsed sign-in answer, which can also be built in code with the three-argument constructor.
 * It and its Profile are Serializable.
 */
package melnevex.lib.ookbeeme.service.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** The sign-in answer: user id, access token and the user's profile. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthToken implements Serializable {

    private int userId;
    private String accessToken;
    private Profile profile;

    /**
     * Jackson needs this no-argument constructor to build the object from JSON.
     */
    public AuthToken() {
    }

    public AuthToken(int userId, String accessToken, Profile profile) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.profile = profile;
    }

    /**
     * The user id is numeric here, while Profile keeps its own id as a String.
     */
    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The token itself (older callers read it as getValue()). */
    public String getValue() {
        return accessToken;
    }

    public Profile getProfile() {
        return profile;
    }
}
