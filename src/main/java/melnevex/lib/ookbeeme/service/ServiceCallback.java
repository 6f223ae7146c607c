/*
 * Adapts RoboSpice's RequestListener to two simpler hooks. A success passes straight to onSuccess,
 * and ServiceError.from turns a SpiceException into a status and message for onFailure.
 */
package melnevex.lib.ookbeeme.service;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public abstract class ServiceCallback<T> implements RequestListener<T> {

    public abstract void onSuccess(T result);

    public abstract void onFailure(ServiceError error);

    @Override
    public void onRequestSuccess(T result) {
        onSuccess(result);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        onFailure(ServiceError.from(e));
    }
}
