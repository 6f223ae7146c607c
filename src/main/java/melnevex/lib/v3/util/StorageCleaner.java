/*
 * Declares only the callback interfaces that StorageManager inherits; it has no state or behaviour
 * of its own.
 */
package melnevex.lib.v3.util;

import android.content.Context;

import melnevex.lib.ui.callback.FinishListener;
import melnevex.lib.ui.callback.OpenCallback;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;

/**
 * The callbacks of the storage clean-up: what the app does after an item is deleted, and how an
 * issue is opened again after its old copy was deleted.
 */
public abstract class StorageCleaner {

    public interface DeleteCallback {
        /**
         * StorageManager calls this once after a batch of deletions, or after a single deletion
         * when asked to notify.
         */
        void onLibraryChanged();

        /**
         * Called for every deleted row, before onLibraryChanged.
         */
        void onItemDeleted(UsageItemTarget target);
    }

    public interface DeleteExecutor {
        void startWithContext(OpenCallback callback, DownloadEvent item, FinishListener finishListener, Context ctx, DeleteExecutor parent);

        void start(OpenCallback callback, DownloadEvent item, FinishListener finishListener);
    }
}
