/*
 * A single shared instance that builds the bills request; getBillService returns that same object.
 */
package melnevex.lib.ookbeeme.service.store.api;

import melnevex.lib.ookbeeme.service.request.Authorization;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

import org.springframework.http.HttpMethod;

/** The store's billing: the user's bills for the given item codes. */
public class StoreApi {

    private static final StoreApi INSTANCE = new StoreApi();

    public static StoreApi getInstance() {
        return INSTANCE;
    }

    public StoreApi getBillService() {
        return this;
    }

    /** The bills (JSON) of the signed-in user for the codes. */
    public AuthorizedRequest<Object> requestViewBills(String[] codes, String token) {
        // The codes are joined with commas before encoding, so {"A1","B2"} becomes "A1,B2" and
        // path() turns it into codes=A1%2CB2. An empty array gives "codes=" with nothing after it.
        StringBuilder joined = new StringBuilder();
        for (String code : codes) {
            joined.append(joined.length() == 0 ? "" : ",").append(code);
        }
        // Builds the Authorization from the token argument instead of the session's.
        return new AuthorizedRequest<Object>(Object.class, HttpMethod.GET,
                AuthorizedRequest.path("api/payment/bills?codes=%s", joined), null, new Authorization(token));
    }
}
