/*
 * Adapts ResponseListener to a callback whose subclasses implement onResult; onResponse passes
 * each response through unchanged.
 */
package melnevex.lib.store;

import melnevex.lib.api.Response;
import melnevex.lib.api.ResponseListener;

public abstract class ApiCallback<T> implements ResponseListener<T> {

    public abstract void onResult(Response<T> response);

    @Override
    public void onResponse(Response<T> response) {
        onResult(response);
    }
}
