/*
 * Runs BookOpener end to end against the support's test backend. A book is downloaded, unpacked
 * and shown in EPUBActivity, then reopened with the backend stopped. A stored but corrupt book
 * fails while the DownloadManager queue moves on. The listener fields record which FinishListener
 * method ran.
 */
package melnevex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import melnevex.lib.data.EpubInfo;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.callback.FinishListener;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookOpenerTest {
    @Rule
    public final DownloadTestSupport support = new DownloadTestSupport();
    private boolean finished;
    private boolean failed;
    private final FinishListener listener = new FinishListener() {
        @Override
        public void onDownloaded(DownloadEvent event) {
            finished = true;
        }

        @Override
        public void onFailed() {
            failed = true;
        }
    };

    /** Opens the book as the shelf does (through the task queue) and answers the reader's intent. */
    private Intent open(UserLibraryInfo book) throws Exception {
        TaskQueue.getInstance().add(new BookOpener(support.activity, book, listener));
        // The intent that BookOpener started is the one each test builds the reader from.
        return support.nextStartedActivity();
    }

    private static String text(EPUBActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    @Test
    public void bookIsDownloadedUnpackedAndShownFromItsFirstPage() throws Exception {
        EPUBActivity reader = Robolectric.buildActivity(EPUBActivity.class, open(support.item("B1001"))).setup().get();
        assertTrue(finished);
        // The page text is also the failure message, so a miss shows what the page held.
        assertTrue(text(reader, R.id.page_text), text(reader, R.id.page_text).contains("The fog came in early that morning."));
        // The book has three pages and opens on the first.
        assertEquals("1 / 3", text(reader, R.id.page_number));
        reader.findViewById(R.id.next_button).performClick();
        assertTrue(text(reader, R.id.page_text).contains("The letter was dry inside the bottle."));
    }

    @Test
    public void anOpenedBookOpensAgainOffline() throws Exception {
        UserLibraryInfo book = support.item("B1001");
        open(book);
        // Once the backend stops, the second open must be served from what the first left on the
        // device.
        support.backend.stop();
        EPUBActivity reader = Robolectric.buildActivity(EPUBActivity.class, open(book)).setup().get();
        assertTrue(text(reader, R.id.page_text).contains("The fog came in early that morning."));
    }

    @Test
    public void aCorruptBookFailsAndTheQueueGoesOn() throws Exception {
        UserLibraryInfo book = support.item("B1001");
        File zip = new File(support.activity.getCacheDir(), "book.zip");
        // Writes bytes that are not a zip at the path the stored record will point to.
        FileUtils.saveFile(zip, "not a zip".getBytes(), false);
        EpubInfo stored = new EpubInfo(zip.getPath(), "p", "s");
        stored.complete();
        // The record, marked complete, is saved as epInfo.ob in the book's issue directory, so the
        // opener finds a finished record pointing at the bad file.
        FileUtils.saveFile(new File(FileUtils.getIssueDir(book, "101"), "epInfo.ob"), stored.parseToJson().toString().getBytes(), false);
        PdfIssueReader next = support.reader("M2001");
        DownloadManager.getInstance().enqueue(new BookOpener(support.activity, book, listener), false);
        DownloadManager.getInstance().enqueue(next, false);
        // Waiting on the later reader shows that the queue went on past the failed book.
        DownloadTestSupport.waitUntilDone(next);
        assertTrue(failed);
        assertEquals("The problem occurred while open a book.Please contact support", ShadowToast.getTextOfLatestToast());
        // The failed book is still first in the manager's list.
        assertEquals("B1001", DownloadManager.getInstance().getAllItems().get(0).getIssue().getIssueCode());
    }
}
