/*
 * A callback that RequestHandle invokes on the main thread, once for each execute.
 */
package melnevex.lib.api;

public interface ResponseListener<T> {

    void onResponse(Response<T> response);
}
