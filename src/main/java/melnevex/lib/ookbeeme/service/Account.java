/*
 * Holds a display name, the latest AuthToken and the profile that came with it. setToken is the
 * one way in: every id and key is derived from the token's user id. getTokenJson and fromTokenJson
 * save and restore the whole account as JSON.
 */
package melnevex.lib.ookbeeme.service;

import melnevex.lib.ookbeeme.service.request.Authorization;
import melnevex.lib.ookbeeme.service.response.AuthToken;
import melnevex.lib.ookbeeme.service.response.Profile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's user. The user id comes from the token; one user key (the id as text) names the user's database,
 * preferences and storage for every caller. getUser()/getUserInfo()/getAccount() are this account.
 */
public class Account {

    private final String name;
    private AuthToken token;
    /**
     * Kept across setToken calls whose token carries no profile, so a refreshed token without one
     * does not erase it.
     */
    private Profile profile;

    public Account(String name) {
        this.name = name;
    }

    public AuthToken getToken() {
        return token;
    }

    public void setToken(AuthToken token) {
        this.token = token;
        if (token != null && token.getProfile() != null) {
            profile = token.getProfile();
        }
    }

    /** The token as ServiceLocator callers read it (getSession().getAccessToken()). */
    public AuthToken getSession() {
        return token;
    }

    public Profile getProfile() {
        return profile;
    }

    public Authorization getAuthorization() {
        // With no token, the Authorization is built with a null access token.
        return new Authorization(token == null ? null : token.getAccessToken());
    }

    public JSONObject getTokenJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("userId", getUserId());
            // org.json's put with a null value removes the key. So with no token there is no
            // accessToken entry, and fromTokenJson reads it back as null.
            json.put("accessToken", token == null ? null : token.getAccessToken());
            if (profile != null) {
                // If the profile's id is null, put drops profileId as well, and fromTokenJson then
                // restores no profile.
                json.put("profileId", profile.getId());
                json.put("profileName", profile.getName());
                json.put("email", profile.getEmail());
                json.put("member", profile.isMember());
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    /** The account saved by getTokenJson(). */
    public static Account fromTokenJson(JSONObject json) {
        // The name falls back to "Guest", and a missing userId reads as 0.
        Account account = new Account(json.optString("name", "Guest"));
        Profile profile = null;
        if (json.has("profileId")) {
            profile = new Profile();
            profile.setId(json.optString("profileId"));
            profile.setName(json.optString("profileName"));
            profile.setEmail(json.optString("email"));
            profile.setMember(json.optBoolean("member"));
        }
        // Goes through setToken, so a rebuilt profile becomes the account's profile.
        account.setToken(new AuthToken(json.optInt("userId"), json.optString("accessToken", null), profile));
        return account;
    }

    public int getUserId() {
        // This is 0 when no token is set, so a signed-out account's key is "0".
        return token == null ? 0 : token.getUserId();
    }

    public int getId() {
        return getUserId();
    }

    public String getUserKey() {
        // For example, user id 42 gives "42", which is then the database name, preference name,
        // account id and user code alike.
        return String.valueOf(getUserId());
    }

    public String getUserCode() {
        return getUserKey();
    }

    public String getAccountId() {
        return getUserKey();
    }

    public String getDatabaseName() {
        return getUserKey();
    }

    public String getPrefName() {
        return getUserKey();
    }

    public boolean isMember() {
        return profile != null && profile.isMember();
    }

    public boolean isFreeMember() {
        return !isMember();
    }

    public Account getUser() {
        return this;
    }

    public Account getUserInfo() {
        return this;
    }

    public Account getAccount() {
        return this;
    }
}
