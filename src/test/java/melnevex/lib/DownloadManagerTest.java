/*
 * Drives the DownloadManager singleton against the support's test backend. It covers the order of
 * a two-item queue and the count events it posts, pause and resume through a DownloadItemView row,
 * a late answer to a stopped request, and stopping a book restarted as an alternate. Requests the
 * backend holds are freed through their latch at the end of each test.
 */
package melnevex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import melnevex.lib.core.AppEvent;
import melnevex.lib.core.EventBus;

import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ui.download.DownloadItemView;
import melnevex.lib.v3.util.IssuePaths;
import melnevex.lib.v3.util.StorageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public final DownloadTestSupport support = new DownloadTestSupport();
    private final DownloadManager manager = DownloadManager.getInstance();

    @Test
    public void twoQueuedItemsRunOneAfterTheOther() throws Exception {
        // An array, so the observer can write the latest count; -1 means no event came.
        final int[] badge = {-1};
        Observer observer = new Observer() {
            @Override
            public void update(Observable bus, Object event) {
                if (((AppEvent) event).getType() == AppEvent.DOWNLOAD_COUNT_CHANGED) {
                    badge[0] = (Integer) ((AppEvent) event).getData();
                }
            }
        };
        // Added to the shared bus for this test only and removed at the end.
        EventBus.getInstance().addObserver(observer);
        PdfIssueReader first = support.reader("M2001");
        PdfIssueReader second = support.reader("N3001");
        manager.enqueue(first, false);
        manager.enqueue(second, false);
        assertEquals(2, manager.getQueueSize());
        // The last count event before this point carried 2, the queue size.
        assertEquals(2, badge[0]);
        assertTrue(manager.getCurrentItem() == first);
        DownloadTestSupport.waitUntilDone(first);
        // The second item waits while the first runs and becomes current only once the first is
        // done.
        assertFalse(second.isDone());
        assertTrue(manager.getCurrentItem() == second);
        DownloadTestSupport.waitUntilDone(second);
        assertEquals(0, manager.getQueueSize());
        assertNull(manager.getCurrentItem());
        // Draining the queue posts a last count of 0.
        assertEquals(0, badge[0]);
        EventBus.getInstance().deleteObserver(observer);
    }

    @Test
    public void pausedItemFinishesWhenResumed() throws Exception {
        PdfIssueReader item = support.reader("M2001");
        manager.enqueue(item, false);
        DownloadItemView row = new DownloadItemView(support.activity);
        row.bindItem(item, true);
        // Bound with true, the toggle stops the running item but keeps it in the list.
        row.findViewById(R.id.toggle_button).performClick();
        assertNull(manager.getCurrentItem());
        assertTrue(manager.getAllItems().contains(item));
        assertEquals(DownloadItem.DownloadState.Stopped, item.getState());

        row.bindItem(item, false);
        // Rebound with false, the same toggle starts the item again; it then finishes and leaves
        // the list.
        row.findViewById(R.id.toggle_button).performClick();
        DownloadTestSupport.waitUntilDone(item);
        assertEquals(DownloadItem.DownloadState.Finished, item.getState());
        assertTrue(manager.getAllItems().isEmpty());
    }

    @Test
    public void aStoppedRequestAnsweredAfterTheRestartedDownloadLeavesItsFileWhole() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first PDF request reaches the backend and then waits there until release.
        support.backend.holdNext("/files/pdf/M2001.pdf", arrived, release);
        PdfIssueReader first = support.reader("M2001");
        manager.enqueue(first, false);
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        manager.enqueue(support.reader("N3001"), false);
        // The first item finishes while its held request is still unanswered.
        DownloadTestSupport.waitUntilDone(first);
        // Only now is the old request answered, after the item has already finished.
        release.countDown();
        // Waits for the queue to drain, so the late answer has had its chance to write.
        SpiceTestSupport.waitForQuiet(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getCurrentItem() == null;
            }
        });
        File pdf = new File(IssuePaths.getIssueDir(StorageManager.getRootDir(), first.getProgressView()), "issue.pdf");
        // Decoded as ISO-8859-1 so that any bytes map to characters; the file must still begin
        // with the PDF header.
        assertTrue(new String(FileUtils.readFile(pdf, false, false), "ISO-8859-1").startsWith("%PDF"));
    }

    /**
     * Downloads the book, stops the downloads and starts them again: the stopped book, still queued, has started once,
     * so an alternate of it downloads. Both book requests are held until release.
     */
    private BookOpener restartedBook(BookOpener book, CountDownLatch release) throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        support.backend.holdNext("/files/epub/B1001.zip", arrived, release);
        manager.enqueue(book, false);
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        // Stops the running book while its first request is still held.
        manager.stopCurrent();
        CountDownLatch again = new CountDownLatch(1);
        support.backend.holdNext("/files/epub/B1001.zip", again, release);
        manager.startDownloading();
        assertTrue(again.await(20, TimeUnit.SECONDS));
        // The item now running is not the book passed in, and it is returned as the one to check.
        assertTrue(manager.getCurrentItem() != book);
        return (BookOpener) manager.getCurrentItem();
    }

    @Test
    public void clearingAllStopsARestartedBook() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        BookOpener running = restartedBook(new BookOpener(support.activity, support.item("B1001"), null), release);
        // Clearing the whole queue must stop the alternate, not only the original book.
        manager.clearAll();
        assertFalse(running.isDownloading());
        // Frees both held requests so that their backend threads end.
        release.countDown();
    }

    @Test
    public void deletingARestartedBookStopsIt() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        BookOpener book = new BookOpener(support.activity, support.item("B1001"), null);
        BookOpener running = restartedBook(book, release);
        // Removing the original book must also end the alternate run made for it.
        manager.removeItem(book);
        assertNull(manager.getCurrentItem());
        assertFalse(running.isDownloading());
        release.countDown();
    }
}
