package melnevex.lib.ui.reader;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

import melnevex.lib.R;

/** The PDF issue reader: the pages one at a time. */
public class PdfReaderActivity extends PagedActivity {
    private PDDocument document;
    private PDFRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_reader);
        File file = new File(getIntent().getStringExtra("file"));
        try {
            PDFBoxResourceLoader.init(getApplicationContext());
            document = PDDocument.load(file);
            renderer = new PDFRenderer(document);
        } catch (Exception e) {
            cantOpen();
            return;
        }
        startPaging(file.getParentFile().getName());
    }

    @Override
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Override
    protected boolean drawPage(int index) {
        try {
            ((ImageView) findViewById(R.id.page_image)).setImageBitmap(renderer.renderImage(index, 2f));
            return true;
        } catch (IOException e) {
            cantOpen();
            return false;
        }
    }

    private void cantOpen() {
        Toast.makeText(this, "This issue can't be opened.", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        try {
            if (document != null) {
                document.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
        super.onDestroy();
    }
}
