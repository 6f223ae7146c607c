/*
 * Tests AudioDownloader's resume logic against a local HttpServer that serves one 200000-byte
 * chapter. serveChapter fills content with a fixed byte pattern and serves it, honouring a Range
 * header while honourRange is set. download pre-fills a temporary file, prepares the singleton
 * downloader with a chapter that points at that file, and waits on a latch for onComplete or
 * onError. The tests cover resuming from half the file, a server that ignores the range, and a
 * missing path.
 */
package melnevex.lib.v3.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final byte[] content = new byte[200000];
    /**
     * When false, the server ignores Range and always replies 200 with the whole file.
     */
    private boolean honourRange = true;
    /**
     * The last Range header the server received, or null if the request had none.
     */
    private String rangeAsked;

    @Before
    public void serveChapter() throws IOException {
        // A varying pattern rather than a constant, so a block written at the wrong offset changes
        // the bytes being compared.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31 + i / 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so any other path, such as the missing chapter, gets
        // HttpServer's 404 reply.
        server.createContext("/audio/1/1.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                rangeAsked = exchange.getRequestHeaders().getFirst("Range");
                int from = 0;
                // Every non-digit is stripped, so the header "bytes=100000-" becomes 100000.
                if (honourRange && rangeAsked != null) from = Integer.parseInt(rangeAsked.replaceAll("\\D", ""));
                // Starting past 0 gives 206 with the rest, and starting at 0 gives 200 with
                // everything. Starting at 100000, for example, sends the remaining 100000 bytes.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, content.length - from);
                OutputStream out = exchange.getResponseBody();
                out.write(content, from, content.length - from);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private File download(String path, byte[] alreadyThere, final int[] error) throws Exception {
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(alreadyThere);
        out.close();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        final CountDownLatch done = new CountDownLatch(1);
        AudioDownloader downloader = AudioDownloader.getInstance();
        // The chapter's expected size is content.length, and its file already holds the bytes
        // passed in, which is what makes a resume possible.
        downloader.prepare(new URL(url), new ObAudioChapter(1, "Chapter 1", 60, url, file, content.length));
        downloader.startWithListener(new AudioDownloadListener() {
            @Override
            public void onComplete(AudioDownloader d) {
                done.countDown();
            }

            @Override
            public void onError(AudioDownloader d, int responseCode) {
                error[0] = responseCode;
                done.countDown();
            }
        });
        downloader.resumeDownload();
        // Fails the test if neither callback fires within 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return file;
    }

    @Test
    public void chapterInterruptedHalfwayResumesToTheFullFile() throws Exception {
        File file = download("/audio/1/1.mp3", Arrays.copyOf(content, content.length / 2), new int[1]);
        // Half the file was already on disk, so the downloader asks for the rest from byte 100000
        // onward, and the finished file must match the content exactly.
        assertEquals("bytes=" + content.length / 2 + "-", rangeAsked);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertEquals(100, AudioDownloader.getInstance().getProgressPercent());
    }

    @Test
    public void wholeFileReplyReplacesThePartialFile() throws Exception {
        // With ranges ignored the server sends 200 and the whole file. The result must equal the
        // content alone, not the 1000 old bytes followed by it.
        honourRange = false;
        File file = download("/audio/1/1.mp3", Arrays.copyOf(content, 1000), new int[1]);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingChapterIsReportedToTheListener() throws Exception {
        int[] error = new int[1];
        // An empty file and a path with no handler, so onError must receive the server's 404.
        download("/audio/1/missing.mp3", new byte[0], error);
        assertEquals(404, error[0]);
    }
}
