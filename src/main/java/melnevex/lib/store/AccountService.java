/*
 * Holds a login state and builds the redeem call. The three values go into a map sent as the POST
 * body to api/me/redeem, and the answer's RedeemInfo is delivered through an ApiRequest.
 */
package melnevex.lib.store;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.data.RedeemInfo;
import melnevex.lib.ookbeeme.service.ServiceResponse;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

public class AccountService {

    public enum LoginState {
        Empty
    }

    private LoginState loginState = LoginState.Empty;

    public void setLoginState(LoginState loginState) {
        this.loginState = loginState;
    }

    /** Redeems a gift/promotion code ("version;country calling code;code") for the signed-in user. */
    public ApiRequest<RedeemInfo> redeem(String gccode, String pin, String description) {
        Map<String, String> body = new HashMap<String, String>();
        body.put("code", gccode);
        body.put("pin", pin);
        body.put("description", description);
        // AuthorizedRequest.post captures the session's Authorization at this point. The path has
        // no format arguments, so nothing in it is encoded.
        return new ApiRequest<RedeemInfo>(AuthorizedRequest.post(RedeemResponse.class, body, "api/me/redeem"));
    }

    /**
     * Static so the JSON mapper can create it without an AccountService instance.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RedeemResponse extends ServiceResponse<RedeemInfo> {
    }
}
