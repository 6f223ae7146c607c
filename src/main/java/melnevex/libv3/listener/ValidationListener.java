/*
 * Three outcomes: a validation result, a service error, or being offline.
 */
package melnevex.libv3.listener;

import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.response.TokenValidationResult;

/**
 * The result of a session token check (TokenValidator).
 */
public interface ValidationListener {
    void onSuccess(TokenValidationResult result);

    void onFailure(ServiceError error);

    void onOffline();
}
