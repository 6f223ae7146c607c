/*
 * Decrypts the book file, reads it with epublib and lists the spine's resources as pages. It also
 * maps each table-of-contents title to a page index for the spinner. startPaging then hands over
 * to PagedActivity, which the getPageCount and drawPage overrides serve. drawPage reads one page's
 * file from source/ and shows it as HTML text. Any failure while reading the book ends the
 * activity with a toast.
 */
package melnevex.lib.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherInputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import melnevex.lib.Dimens;
import melnevex.lib.FileUtils;
import melnevex.lib.R;
import melnevex.lib.ui.reader.PagedActivity;

/**
 * The EPUB reader: the unpacked book in targetFolder (book.ob and its pages under source/), one page at a time in
 * spine order, with its table of contents to jump to a chapter.
 */
public class EPUBActivity extends PagedActivity {
    private File folder;
    private List<Resource> pages = new ArrayList<Resource>();
    private List<Integer> tocPages = new ArrayList<Integer>();
    private TextView pageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epub_reader);
        pageText = (TextView) findViewById(R.id.page_text);
        // The intent must carry targetFolder; without it, new File(null) throws
        // NullPointerException.
        folder = new File(getIntent().getStringExtra("targetFolder"));
        Book book;
        try {
            // book.ob is decrypted as a stream while epublib reads it, and any failure here, a
            // wrong cipher included, is caught below.
            book = new EpubReader().readEpub(new CipherInputStream(new FileInputStream(new File(folder, "book.ob")),
                    FileUtils.getInputCipher(false)));
        } catch (Exception e) {
            Toast.makeText(this, "There was an error on this EPUB file.", Toast.LENGTH_SHORT).show();
            finish();
            // finish() does not leave onCreate, so this return keeps the rest from running on an
            // unread book.
            return;
        }
        for (SpineReference reference : book.getSpine().getSpineReferences()) {
            pages.add(reference.getResource());
        }
        List<String> titles = new ArrayList<String>();
        // Only top-level entries are listed; nested sub-chapters are not added.
        for (TOCReference reference : book.getTableOfContents().getTocReferences()) {
            titles.add(reference.getTitle());
            // An entry whose resource is not in the spine gives indexOf -1, which is clamped to
            // page 0. titles and tocPages grow together, so a spinner position indexes both.
            tocPages.add(Math.max(0, pages.indexOf(reference.getResource())));
        }
        Spinner toc = (Spinner) findViewById(R.id.toc_spinner);
        toc.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, titles));
        toc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first selection, position 0, once it is laid out.
                showPage(tocPages.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Called last, once pages is filled, since getPageCount reads that list.
        startPaging(folder.getName());
    }

    @Override
    protected int getPageCount() {
        return pages.size();
    }

    /** Shows a page from source/: html pages are stored encrypted as .ob, the others as they are. */
    @Override
    protected boolean drawPage(int index) {
        // Example: href "text/ch1.html" is read from source/text/ch1.ob and decrypted, while
        // "img/c.jpg" is read from source/img/c.jpg as it is.
        String href = pages.get(index).getHref();
        boolean html = Dimens.hasExtension(href, "html");
        byte[] data = FileUtils.readFile(new File(folder, "source/" + (html ? Dimens.replaceExtension(href, "ob") : href)), false, html);
        // A null read shows an empty page. Otherwise the bytes are decoded with the platform
        // default charset before Html.fromHtml.
        pageText.setText(data == null ? "" : Html.fromHtml(new String(data)));
        ((ScrollView) findViewById(R.id.page_scroll)).scrollTo(0, 0);
        return true;
    }
}
