/*
 * Robolectric tests of the two download dialogs over DownloadManager's shared queue, with
 * DownloadTestSupport as a rule that supplies an activity and library items by code. They check
 * what DownloadQueueDialog's expandable list and DownloadDialogFragment's recycler list show, and
 * that deleting, toggling and clearing act on the queue. They also check that the menu dialog's
 * polling stops and restarts with its screen, that a drag between groups reorders the queue, and
 * that both dialogs come back when the activity is recreated. Each test idles the main looper
 * after show and dismiss so that fragment transactions and posted work finish inside the test.
 */
package melnevex.lib.ui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import melnevex.lib.BookOpener;
import melnevex.lib.DownloadManager;
import melnevex.lib.DownloadTestSupport;
import melnevex.lib.PdfIssueReader;
import melnevex.lib.R;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueDialogTest {
    @Rule
    public final DownloadTestSupport support = new DownloadTestSupport();

    @Test
    public void dialogListsPausedItemsAndDeletesOneAfterConfirming() throws Exception {
        UserLibraryInfo issue = support.item("M2001");
        // The issue is added with insertItem, and the test expects to find it in group 2, the
        // paused items named in the test.
        DownloadManager.getInstance().insertItem(new PdfIssueReader("101", support.activity, issue, null, false), false);
        DownloadQueueDialog dialog = new DownloadQueueDialog(false, true);
        dialog.show(support.activity.getSupportFragmentManager(), "");
        // show only commits a fragment transaction. Idling the main looper runs it, so getView is
        // non-null below.
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView list = (ExpandableListView) dialog.getView().findViewById(R.id.expandable_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // There are three groups, and the inserted issue is the only child of the last one, at
        // index 2.
        assertEquals(3, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(2));
        View row = adapter.getChildView(2, 0, true, null, list);
        assertEquals(issue.getMagazineName(), ((TextView) row.findViewById(R.id.title_text)).getText().toString());

        row.findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicking delete only opens the confirmation dialog, so the queue still holds the item
        // until the positive button is pressed.
        assertEquals(1, DownloadManager.getInstance().getAllItems().size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DownloadManager.getInstance().getAllItems().isEmpty());
        // The same adapter instance now reports no children, so it reads the queue as it changes
        // rather than keeping a copy.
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
        // With one item queued the list holds 4 rows. The third test waits for this same count to
        // know that an inserted item has appeared.
        assertEquals(4, list.getAdapter().getItemCount());
        TextView toggle = (TextView) dialog.getView().findViewById(R.id.toggle_downloads);
        // Each click flips the label, so two clicks return it to running.
        toggle.performClick();
        assertEquals("Downloads stopped", toggle.getText().toString());
        toggle.performClick();
        assertEquals("Downloads running", toggle.getText().toString());
        dialog.getView().findViewById(R.id.start_all).performClick();
        assertTrue(DownloadManager.getInstance().getAllItems().isEmpty());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuDialogStillFollowsTheQueueAfterTheScreenComesBack() throws Exception {
        PdfIssueReader item = support.reader("M2001");
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        DownloadDialogFragment dialog = new DownloadDialogFragment(false, true);
        dialog.show(screen.get().getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        // pollTask is private, so it is read by reflection to watch the polling AsyncTask itself.
        Field pollTask = DownloadDialogFragment.class.getDeclaredField("pollTask");
        pollTask.setAccessible(true);
        final AsyncTask<?, ?, ?> polling = (AsyncTask<?, ?, ?>) pollTask.get(dialog);
        // Pausing and stopping the screen must finish the polling task. Without that, the wait
        // below times out after DownloadTestSupport's limit.
        screen.pause().stop();
        // The stopped list's polling ends within one tick.
        DownloadTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return polling.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        // The item is inserted only after the screen resumes, so the list reaching 4 rows shows
        // that polling restarted and picked up the change.
        screen.start().resume();
        DownloadManager.getInstance().insertItem(item, false);
        final RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.download_list);
        DownloadTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 4;
            }
        });
        screen.pause().stop().destroy();
    }

    @Test
    public void aQueuedItemDraggedIntoTheEmptiedDownloadingGroupGoesFirst() throws Exception {
        PdfIssueReader magazine = support.reader("M2001");
        PdfIssueReader newspaper = support.reader("N3001");
        BookOpener book = new BookOpener(support.activity, support.item("B1001"), null);
        // Three items are enqueued in order, magazine, newspaper and book, and stopCurrent then
        // stops the running one before the adapter is built.
        DownloadManager.getInstance().enqueue(magazine, false);
        DownloadManager.getInstance().enqueue(newspaper, false);
        DownloadManager.getInstance().enqueue(book, false);
        DownloadManager.getInstance().stopCurrent();
        DownloadExpandableAdapter groups = new DownloadExpandableAdapter();
        groups.moveChild(0, 0, 2, 0);
        groups.moveChild(1, 1, 0, 0);
        // The book was enqueued last, so after the two drags it must be the head of the queue. The
        // check uses identity, so it must be the very same BookOpener object.
        assertTrue(DownloadManager.getInstance().getQueue().get(0) == book);
    }

    @Test
    public void bothDownloadDialogsComeBackWhenTheScreenIsRecreated() throws Exception {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        new DownloadQueueDialog(false, true).show(screen.get().getSupportFragmentManager(), "queue");
        new DownloadDialogFragment(false, true).show(screen.get().getSupportFragmentManager(), "menu");
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and builds a new one. The dialogs are looked up again by
        // tag because the restored fragments are new objects.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragments = screen.get().getSupportFragmentManager();
        // A visible header in each restored view shows that the dialog rebuilt its layout after
        // recreation.
        assertEquals(View.VISIBLE, fragments.findFragmentByTag("queue").getView().findViewById(R.id.header_text).getVisibility());
        assertEquals(View.VISIBLE, fragments.findFragmentByTag("menu").getView().findViewById(R.id.download_header).getVisibility());
        screen.pause().stop().destroy();
    }
}
