/*
 * Builds, but doesn't send, a GET check of one purchase code; the caller sets a listener and
 * executes the returned handle.
 */
package melnevex.lib.api;

import melnevex.lib.ookbeeme.service.ServiceResponse;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

public class PurchaseService {

    /** Whether the signed-in user may buy the item of this purchase code (false with "already purchased" when owned). */
    public RequestHandle<ApiResult> checkPurchase(String purchaseCode) {
        return new RequestHandle<ApiResult>(AuthorizedRequest.get(CheckResponse.class, "api/payment/check?code=%s", purchaseCode));
    }

    /**
     * A concrete subclass gives Jackson ApiResult as the data type, and unknown fields are
     * ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CheckResponse extends ServiceResponse<ApiResult> {
    }
}
