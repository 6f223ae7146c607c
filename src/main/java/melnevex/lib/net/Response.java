/*
 * An immutable pair of result data and failure message.
 */
package melnevex.lib.net;

/** The outcome of a download: its data, or why it failed. */
public class Response<T> {
    private final T data;
    private final String message;

    public Response(T data, String message) {
        this.data = data;
        this.message = message;
    }

    /**
     * Success depends only on data being non-null; the message is not consulted.
     */
    public boolean isSuccess() {
        return data != null;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
