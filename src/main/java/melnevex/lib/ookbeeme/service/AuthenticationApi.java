/*
 * Each method only builds an AuthorizedRequest; nothing is sent until the caller executes it. The
 * sign-in requests carry their fields in a map body with no authorization. Refresh and validation
 * put the app code and user id in the query and authorize with the given access token. The profile
 * requests are built by AuthorizedRequest.get and post.
 */
package melnevex.lib.ookbeeme.service;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.request.Authorization;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;
import melnevex.lib.ookbeeme.service.response.Profile;
import melnevex.lib.ookbeeme.service.response.ProfileResponse;
import melnevex.lib.ookbeeme.service.response.TokenResponse;
import melnevex.lib.ookbeeme.service.response.TokenValidationResult;

import org.springframework.http.HttpMethod;

/** Sign-in, token refresh and check, and the signed-in user's profile. A wrong password or a bad token answers 401. */
public class AuthenticationApi {

    public AuthorizedRequest<TokenResponse> requestLogin(String appCode, String email, String password) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("app", appCode);
        body.put("email", email);
        body.put("password", password);
        // The null last argument means no Authorization is attached, since the caller has no token
        // yet.
        return new AuthorizedRequest<TokenResponse>(TokenResponse.class, HttpMethod.POST, "api/auth/login", body, null);
    }

    /** Sign-in with a Facebook access token (the back end checks it with Facebook). */
    public AuthorizedRequest<TokenResponse> requestFacebookLogin(String appCode, String facebookAccessToken) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("app", appCode);
        body.put("facebookToken", facebookAccessToken);
        return new AuthorizedRequest<TokenResponse>(TokenResponse.class, HttpMethod.POST, "api/auth/facebook", body, null);
    }

    public AuthorizedRequest<TokenResponse> requestRefreshToken(String appCode, int userId, String accessToken) {
        return new AuthorizedRequest<TokenResponse>(TokenResponse.class, HttpMethod.POST,
                AuthorizedRequest.path("api/auth/refresh?app=%s&userId=%s", appCode, userId), null, new Authorization(accessToken));
    }

    public AuthorizedRequest<TokenValidationResult> requestValidateToken(String appCode, int userId, String accessToken) {
        return new AuthorizedRequest<TokenValidationResult>(TokenValidationResult.class, HttpMethod.GET,
                AuthorizedRequest.path("api/auth/validate?app=%s&userId=%s", appCode, userId), null, new Authorization(accessToken));
    }

    public AuthorizedRequest<ProfileResponse> requestProfile() {
        // This builder takes no token, so any authorization comes from inside
        // AuthorizedRequest.get.
        return AuthorizedRequest.get(ProfileResponse.class, "api/me/profile");
    }

    public AuthorizedRequest<ProfileResponse> requestUpdateProfile(Profile profile) {
        // The profile object is the body, posted to the same path that requestProfile reads.
        return AuthorizedRequest.post(ProfileResponse.class, profile, "api/me/profile");
    }
}
