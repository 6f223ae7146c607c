/*
 * Callback contract for a storage scan: one start signal, then the row list and the byte total
 * arrive through separate calls.
 */
package melnevex.lib.v3.data.adapter.usagestorage;

import java.util.List;

/**
 * Receives the storage scan: onPrepareUI at once, then the total bytes and the rows (with section
 * titles) on the main thread.
 */
public interface ReadDownloadedBookListener {
    void onPrepareUI();

    void onFinishReadDownloadUsageItem(List<UsageItemTarget> items);

    void onFinishReadData(long bytes);
}
