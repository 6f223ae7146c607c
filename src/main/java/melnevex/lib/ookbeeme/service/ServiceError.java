/*
 * from reduces any thrown error to a ServiceError. It searches the cause chain for a Spring HTTP
 * status error or RoboSpice's no-network error. toString prints the status together with the
 * message.
 */
package melnevex.lib.ookbeeme.service;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.client.HttpStatusCodeException;

import com.octo.android.robospice.exception.NoNetworkException;

/** A failed call: the HTTP status (503 when offline, 0 when unknown) and the server's message. */
public class ServiceError extends Exception {

    private final int statusCode;

    public ServiceError(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public static ServiceError from(Throwable e) {
        Throwable cause = e;
        // Stops at the first recognised cause, at the end of the chain, or at a cause that is its
        // own cause.
        while (cause != null && !(cause instanceof HttpStatusCodeException) && !(cause instanceof NoNetworkException)
                && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        if (cause instanceof NoNetworkException) {
            return new ServiceError(503, "No network connection");
        }
        if (cause instanceof HttpStatusCodeException) {
            HttpStatusCodeException http = (HttpStatusCodeException) cause;
            String message = http.getStatusText();
            try {
                // The server's JSON body replaces the status text when it has a "message" field; a
                // body that is not JSON, or lacks the field, leaves the status text. For example,
                // a 401 with body {"message":"x"} gives ServiceError(401, "x").
                JsonNode node = new ObjectMapper().readTree(http.getResponseBodyAsString());
                if (node != null && node.has("message")) {
                    message = node.get("message").getTextValue();
                }
            } catch (Exception ignored) {
            }
            return new ServiceError(http.getStatusCode().value(), message);
        }
        // When nothing is recognised, the status is 0 with the outer exception's message, or a
        // null message when e is null.
        return new ServiceError(0, e == null ? null : e.getMessage());
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "ServiceError " + statusCode + ": " + getMessage();
    }
}
