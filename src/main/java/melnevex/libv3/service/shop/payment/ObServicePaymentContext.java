/*
 * Returns AuthorizedRequest objects, one per payment route. The cart, regular, one-time, iPay and
 * smart-claim calls all go through order, which builds a POST of a JSON body to api/payment/<kind>
 * with the token as authorization. The smart token and smart claim calls instead put their values
 * in the query string and send no body. The class holds no state, so the shared singleton serves
 * every caller.
 */
package melnevex.libv3.service.shop.payment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.request.Authorization;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

import org.springframework.http.HttpMethod;

/**
 * The payment gateways: a cart order answers the page where it would be paid; carrier (smart) payment answers an access
 * token and a claim. Nothing is ever paid through these calls (the claim answers not completed).
 */
public class ObServicePaymentContext {

    private static final ObServicePaymentContext INSTANCE = new ObServicePaymentContext();

    public static ObServicePaymentContext getInstance() {
        return INSTANCE;
    }

    /**
     * Posts to api/payment/cart with the integer mode under the key mode; the answer is read as
     * PaymentResultCore.
     */
    public AuthorizedRequest<PaymentResultCore> requestPaymentShoppingCart(String token, String callbackTag, double total,
            String callbackUrl, List<?> items, int mode) {
        return order(PaymentResultCore.class, "cart", token, total, callbackUrl, items, "mode", mode);
    }

    public AuthorizedRequest<SmartPaymentTransactionCore> requestPaymentRegularShoppingCart(String gateway, String token, double total,
            String callbackUrl, List<?> items) {
        return order(SmartPaymentTransactionCore.class, "regular", token, total, callbackUrl, items, "gateway", gateway);
    }

    /**
     * Differs from the regular route only in its path, onetime; both send the gateway name and
     * read a SmartPaymentTransactionCore.
     */
    public AuthorizedRequest<SmartPaymentTransactionCore> requestPaymentOneTimeClickShoppingCart(String gateway, String token, double total,
            String callbackUrl, List<?> items) {
        return order(SmartPaymentTransactionCore.class, "onetime", token, total, callbackUrl, items, "gateway", gateway);
    }

    public AuthorizedRequest<iPayPaymentCore> requestPaymentIPayShoppingCart(String token, double total, String callbackUrl, List<?> items) {
        // The gateway key is always the literal ipay, so the body holds total, callbackUrl, items
        // and gateway=ipay and is posted to api/payment/ipay.
        return order(iPayPaymentCore.class, "ipay", token, total, callbackUrl, items, "gateway", "ipay");
    }

    public AuthorizedRequest<SmartClaimCore> requestSmartClaimWithAccessToken(String token, String msisdn, String claimKey, double total,
            List<?> items) {
        // callbackUrl is passed as null, so the body holds a callbackUrl key with a null value,
        // plus claimKey.
        return order(SmartClaimCore.class, "smart/claim", token, total, null, items, "claimKey", claimKey);
    }

    public AuthorizedRequest<SmartPaymentAccessTokenCore> requestAccessToken(String authorize, String transactionId) {
        // There is no body: authorize and transactionId are formatted into the query, in that
        // order.
        return AuthorizedRequest.post(SmartPaymentAccessTokenCore.class, null, "api/payment/smart/token?authorize=%s&transaction=%s",
                authorize, transactionId);
    }

    public AuthorizedRequest<SmartClaimCore> requestSmartClaim(String profileId, String token, String transactionId) {
        return AuthorizedRequest.post(SmartClaimCore.class, null, "api/payment/smart/claim?profile=%s&claimKey=%s&transaction=%s",
                profileId, token, transactionId);
    }

    /**
     * Shared builder for the routes that carry a body. key is put last, so it would overwrite
     * total, callbackUrl or items if a caller passed one of those names; the callers here use
     * mode, gateway or claimKey.
     */
    private static <T> AuthorizedRequest<T> order(Class<T> type, String kind, String token, double total, String callbackUrl,
            List<?> items, String key, Object value) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("total", total);
        body.put("callbackUrl", callbackUrl);
        body.put("items", items);
        body.put(key, value);
        return new AuthorizedRequest<T>(type, HttpMethod.POST, "api/payment/" + kind, body, new Authorization(token));
    }
}
