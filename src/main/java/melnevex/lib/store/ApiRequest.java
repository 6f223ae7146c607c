/*
 * Ties an AuthorizedRequest whose answer is a ServiceResponse<T> to a handle typed by T;
 * setCallback accepts only ApiCallback listeners.
 */
package melnevex.lib.store;

import melnevex.lib.api.RequestHandle;
import melnevex.lib.ookbeeme.service.ServiceResponse;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

public class ApiRequest<T> extends RequestHandle<T> {

    public ApiRequest(AuthorizedRequest<? extends ServiceResponse<T>> request) {
        super(request);
    }

    public void setCallback(ApiCallback<T> callback) {
        setListener(callback);
    }
}
