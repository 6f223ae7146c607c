/*
 * Builds two POST orders and returns them as RequestHandles that the caller still has to execute.
 * requestPaysbuy sends the amount, items and phone tag; requestFreePurchase sends only the items.
 * Both go through order, which wraps the body in an AuthorizedRequest with the caller's token.
 */
package melnevex.lib.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.PayItemInfo;
import melnevex.lib.data.PaysbuyRequestInfo;
import melnevex.lib.ookbeeme.service.ServiceResponse;
import melnevex.lib.ookbeeme.service.request.Authorization;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.springframework.http.HttpMethod;

/** Payment orders of the older pages: a paid order answers its reference (not paid yet); a free order gives the items. */
public class PaymentService {

    public RequestHandle<PaysbuyRequestInfo> requestPaysbuy(String token, String amount, List<PayItemInfo> items, String phoneTag) {
        Map<String, Object> body = new HashMap<String, Object>();
        // The amount is sent as text, exactly as the caller formatted it.
        body.put("amount", amount);
        body.put("items", items);
        body.put("tag", phoneTag);
        return order("api/payment/orders", body, token);
    }

    public RequestHandle<PaysbuyRequestInfo> requestFreePurchase(String token, List<PayItemInfo> items) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("items", items);
        return order("api/payment/free", body, token);
    }

    private static RequestHandle<PaysbuyRequestInfo> order(String path, Object body, String token) {
        // The token comes from the caller on each request, not from the session, and OrderResponse
        // fixes the type so Jackson can bind the reply's data to PaysbuyRequestInfo.
        return new RequestHandle<PaysbuyRequestInfo>(new AuthorizedRequest<OrderResponse>(OrderResponse.class, HttpMethod.POST, path, body,
                new Authorization(token)));
    }

    /**
     * Unknown reply fields are ignored, so extra server fields don't break parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OrderResponse extends ServiceResponse<PaysbuyRequestInfo> {
    }
}
