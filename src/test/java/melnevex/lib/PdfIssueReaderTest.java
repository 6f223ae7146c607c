/*
 * Runs a PDF issue download end to end. A PdfIssueReader queued on TaskQueue fetches issue M2001,
 * and the activity then starts PdfReaderActivity with the stored file's path in the "file" extra.
 * The test builds that reader activity from the intent and checks that the first page is drawn.
 * The second test checks that a download paused and cleared part way does not stop a new reader
 * for the same code from finishing and opening.
 */
package melnevex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ui.reader.PdfReaderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfIssueReaderTest {
    @Rule
    public final DownloadTestSupport support = new DownloadTestSupport();

    @Test
    public void issueIsDownloadedAndOpensInThePdfReader() throws Exception {
        TaskQueue.getInstance().add(support.reader("M2001"));
        Intent intent = support.nextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), intent.getComponent().getClassName());
        File pdf = new File(intent.getStringExtra("file"));
        // ISO-8859-1 maps each byte to one char, so the first four bytes of the file can be
        // compared with the %PDF header.
        assertTrue(new String(FileUtils.readFile(pdf, false, false), "ISO-8859-1").startsWith("%PDF"));
        assertTrue(FileUtils.hasIssueFiles("M2001", 0, false, "101"));

        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
        // The counter shows current page over page count, so "1 / 3" means the three-page issue
        // opened on its first page.
        assertEquals("1 / 3", ((TextView) reader.findViewById(R.id.page_number)).getText().toString());
        Bitmap page = ((BitmapDrawable) ((ImageView) reader.findViewById(R.id.page_image)).getDrawable()).getBitmap();
        // A pixel counts as dark when its red channel is below 128; a blank white page gives 0, so
        // more than 100 shows that content was drawn.
        int dark = 0;
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = 0; y < page.getHeight(); y++) {
                dark += Color.red(page.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        assertTrue(dark > 100);
    }

    @Test
    public void aDownloadStoppedAndClearedPartWayIsFetchedAgainAndOpens() throws Exception {
        PdfIssueReader stopped = support.reader("M2001");
        PdfIssueReader again = support.reader("M2001");
        DownloadManager.getInstance().enqueue(stopped, false);
        // Pausing and then clearing leaves the first download stopped part way, and the second
        // reader must still get the issue fetched and opened.
        DownloadManager.getInstance().pauseAll();
        DownloadManager.getInstance().clearAll();
        // The callable always answers true, so any waiting here comes from waitForQuiet itself,
        // between the clear and the new queueing.
        SpiceTestSupport.waitForQuiet(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        TaskQueue.getInstance().add(again);
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, support.nextStartedActivity()).setup().get();
        assertEquals("1 / 3", ((TextView) reader.findViewById(R.id.page_number)).getText().toString());
    }
}
