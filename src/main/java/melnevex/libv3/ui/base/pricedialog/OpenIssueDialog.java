/*
 * Both open overloads reduce their item to a DownloadEvent and pass it to openIssue; a BookInfo is
 * first converted through parseToOlderMagazineIssueInfo. If the item is mature and MatureContent
 * reports the warning as on, openIssue asks first with an AlertDialog. Otherwise it hands the item
 * straight to UsageStorageManager.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.util.MatureContent;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.utilities.UsageStorageManager;

/**
 * Opens an owned issue in its reader (through the storage manager, which downloads it first when
 * needed), after the mature-content warning when the issue is mature and the warning is on. Also
 * serves as the progress dialog while an audio book opens.
 */
public class OpenIssueDialog extends ProgressDialog {

    /**
     * Sets the loading message only; showing the dialog is left to the caller.
     */
    public OpenIssueDialog(Context context) {
        super(context);
        setMessage(context.getString(ResourceIds.string.loading));
    }

    public void open(Context context, UserLibraryInfo item, boolean mature) {
        openIssue(context, item, mature);
    }

    public void open(Context context, BookInfo book, boolean mature) {
        openIssue(context, book.parseToOlderMagazineIssueInfo(), mature);
    }

    private void openIssue(Context context, final DownloadEvent item, boolean mature) {
        // Both conditions must hold. A mature item with the warning turned off opens at once, as
        // does any item that is not mature.
        if (mature && MatureContent.isWarningEnabled(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(ResourceIds.string.mature_content_title)
                    .setMessage(ResourceIds.string.mature_content_message)
                    .setPositiveButton(ResourceIds.string.mature_content_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only on Continue; the item is final so that this handler can
                            // reach it.
                            UsageStorageManager.getInstance2().openIssue(null, item, null);
                        }
                    })
                    .setNegativeButton(ResourceIds.StringIds.cancel, null)
                    .show();
        } else {
            UsageStorageManager.getInstance2().openIssue(null, item, null);
        }
    }
}
