/*
 * Two callbacks: one as loading begins, one carrying the usage in bytes.
 */
package melnevex.lib.ui.callback;

public interface UsageListener {
    void onLoading();

    void onUsageLoaded(long bytes);
}
