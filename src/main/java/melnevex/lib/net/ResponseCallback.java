/*
 * Receives a download's final answer, its progress, and refreshed data together with their source.
 */
package melnevex.lib.net;

public interface ResponseCallback<T> {
    void onResponse(Response<T> response);

    void onProgress(double progress);

    void onRefresh(T data, Refresh.Type type);
}
