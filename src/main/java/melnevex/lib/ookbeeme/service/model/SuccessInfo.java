/*
 * The yes/no payload shared by LibraryResponse, MeResponse and ResultResponse.
 */
package melnevex.lib.ookbeeme.service.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** The data of a yes/no answer, with the server's message. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SuccessInfo {

    /**
     * Stays false when the JSON leaves it out, so an absent flag reads as failure.
     */
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
