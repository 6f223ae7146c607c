/*
 * A single background thread does the whole walk; start returns at once and reports nothing back
 * to the caller.
 */
package melnevex.libv3.utilities;

import android.content.Context;

import java.util.Map;

import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.util.StorageManager;

/**
 * Brings the magazine groups of the shelf in line with the files on the device: an issue marked as
 * being downloaded whose files are not stored is reset, off the main thread.
 */
public class ShelfSyncer {

    public void start(final Context context, final Map<String, Map<String, UserLibraryInfo>> groups, final String userKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Map<String, UserLibraryInfo> issues : groups.values()) {
                    for (UserLibraryInfo info : issues.values()) {
                        // A progress of 40 with no stored files becomes 0 and is written under
                        // userKey; a progress of 0, or an issue that is stored, is left as is.
                        if (info.getDownloadQueueProgress() > 0 && !StorageManager.getInstance().isIssueStored(info)) {
                            info.setDownloadQueueProgress(0);
                            info.saveToDatabase(context, userKey);
                        }
                    }
                }
            }
        }).start();
    }
}
