/*
 * An immutable result. As RequestHandle builds it, errorMessage is null on success and data is
 * null on failure.
 */
package melnevex.lib.api;

/** The outcome of a RequestHandle: the data, or the error message. */
public class Response<T> {

    private final boolean success;
    private final T data;
    private final String errorMessage;

    public Response(boolean success, T data, String errorMessage) {
        this.success = success;
        this.data = data;
        this.errorMessage = errorMessage;
    }

    /**
     * The success flag, not a null check on data, tells the cases apart, since a successful reply
     * may carry null data.
     */
    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
