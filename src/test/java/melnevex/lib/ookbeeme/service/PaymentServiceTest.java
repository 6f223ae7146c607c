/*
 * Tests payments and redeeming for user 102. Starting a cart payment, a claim and a can-purchase
 * check never put a paid item into the library; that happens only when the test itself calls
 * backend.setPaid, after which the purchase check through AppContext reports the item as owned.
 * The private helpers turn the callback-style ApiRequest and RequestHandle into blocking calls.
 * Each callback stores its response in a one-slot array, and await polls until the slot is filled
 * and fails the test unless the response succeeded.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import melnevex.lib.api.Response;
import melnevex.lib.api.ResponseListener;
import melnevex.lib.app.AppContext;
import melnevex.lib.data.PayItemInfo;
import melnevex.lib.data.RedeemInfo;
import melnevex.lib.store.ApiCallback;
import melnevex.lib.store.ApiRequest;
import melnevex.libv3.service.shop.payment.ObServicePaymentContext;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PaymentServiceTest extends ServiceTestCase {

    @Test
    public void paymentsStayUnpaidUntilTheTestPays() throws Exception {
        String token = SpiceTestSupport.signIn("bob@example.com", "bob-pass").getToken().getAccessToken();
        ObServicePaymentContext payment = ObServicePaymentContext.getInstance();
        // The cart call only answers with a payment page URL under the backend's base.
        assertTrue(call(payment.requestPaymentShoppingCart(token, "tag", 99, "http://cb", Arrays.asList(new PayItemInfo("B1001", 1, "Book")), 101))
                .getResult().getUrl().startsWith(backend.getBaseUrl()));
        // A claim with these values is not a success.
        assertFalse(call(payment.requestSmartClaim("102", "claim", "tx")).getResult().isSuccess());
        // The can-purchase check succeeds while 102 doesn't own B1001 yet.
        assertTrue(call(ServiceManager.getInstance().getLibraryApi().requestCanPurchase(
                ServiceManager.getInstance().getCurrentUser(), "store", "B1001", 1)).getData().isSuccess());
        assertFalse(backend.library(102).containsKey("B1001"));

        // Only this call puts B1001 into 102's library.
        backend.setPaid(102, "B1001");
        assertTrue(backend.library(102).containsKey("B1001"));
        // Once the item is owned, the purchase check answers with the already-purchased message.
        assertEquals("You already purchased this item.", handle(AppContext.getInstance().getPurchaseService().checkPurchase("B1001")).getData().getMessage());
    }

    @Test
    public void redeemingThePromotionCodeGivesItsBookOnce() throws Exception {
        SpiceTestSupport.signIn("bob@example.com", "bob-pass");
        // The first redeem of the code succeeds and adds B1003 with its removed flag false. A
        // second redeem of the same code fails, and an unknown code gets "Invalid code".
        assertTrue(redeem("1.0;66;SHARE7").isSuccess());
        assertFalse(backend.library(102).get("B1003"));
        assertFalse(redeem("1.0;66;SHARE7").isSuccess());
        assertEquals("Invalid code", redeem("1.0;66;NOPE").getMessage());
    }

    private RedeemInfo redeem(String code) throws Exception {
        ApiRequest<RedeemInfo> request = AppContext.getInstance().getAccountService().redeem(code, "", "Redeem");
        // The one-element array lets the anonymous callback hand its response back to this method.
        final Response<?>[] answer = new Response<?>[1];
        request.setCallback(new ApiCallback<RedeemInfo>() {
            @Override
            public void onResult(Response<RedeemInfo> response) {
                answer[0] = response;
            }
        });
        request.execute(RuntimeEnvironment.getApplication());
        return (RedeemInfo) await(answer).getData();
    }

    private <T> Response<T> handle(melnevex.lib.api.RequestHandle<T> handle) throws Exception {
        final Response<?>[] answer = new Response<?>[1];
        handle.setListener(new ResponseListener<T>() {
            @Override
            public void onResponse(Response<T> response) {
                answer[0] = response;
            }
        });
        handle.execute(RuntimeEnvironment.getApplication());
        // The slot is typed Response<?>, so casting it back is unchecked, but the listener only
        // ever stores a Response<T>.
        @SuppressWarnings("unchecked")
        Response<T> response = (Response<T>) await(answer);
        return response;
    }

    /**
     * Polls until a callback fills the slot, then asserts success with the error message as the
     * failure text, so a failed request stops the test here.
     */
    private static Response<?> await(final Response<?>[] answer) throws Exception {
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        assertTrue(answer[0].getErrorMessage(), answer[0].isSuccess());
        return answer[0];
    }
}
