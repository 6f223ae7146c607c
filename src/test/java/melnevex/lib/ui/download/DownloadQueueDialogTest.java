package melnevex.lib.ui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import melnevex.lib.DownloadManager;
import melnevex.lib.DownloadTestSupport;
import melnevex.lib.PdfIssueReader;
import melnevex.lib.R;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueDialogTest {
    @Rule
    public final DownloadTestSupport support = new DownloadTestSupport();

    @Test
    public void dialogListsPausedItemsAndDeletesOneAfterConfirming() throws Exception {
        UserLibraryInfo issue = support.item("M2001");
        DownloadManager.getInstance().insertItem(new PdfIssueReader("101", support.activity, issue, null, false), false);
        DownloadQueueDialog dialog = new DownloadQueueDialog(false, true);
        dialog.show(support.activity.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView list = (ExpandableListView) dialog.getView().findViewById(R.id.expandable_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(2));
        View row = adapter.getChildView(2, 0, true, null, list);
        assertEquals(issue.getMagazineName(), ((TextView) row.findViewById(R.id.title_text)).getText().toString());

        row.findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, DownloadManager.getInstance().getAllItems().size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DownloadManager.getInstance().getAllItems().isEmpty());
        assertEquals(0, adapter.getChildrenCount(2));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuDialogShowsTheGroupsTogglesAndClearsTheQueue() throws Exception {
        DownloadManager.getInstance().insertItem(support.reader("M2001"), false);
        DownloadDialogFragment dialog = new DownloadDialogFragment(false, true);
        dialog.show(support.activity.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.download_list);
        assertEquals(4, list.getAdapter().getItemCount());
        TextView toggle = (TextView) dialog.getView().findViewById(R.id.toggle_downloads);
        toggle.performClick();
        assertEquals("Downloads stopped", toggle.getText().toString());
        toggle.performClick();
        assertEquals("Downloads running", toggle.getText().toString());
        dialog.getView().findViewById(R.id.start_all).performClick();
        assertTrue(DownloadManager.getInstance().getAllItems().isEmpty());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
