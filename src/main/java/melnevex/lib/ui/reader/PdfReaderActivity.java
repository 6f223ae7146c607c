package melnevex.lib.ui.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

import melnevex.lib.R;

/** The PDF issue reader: the pages one at a time. */
public class PdfReaderActivity extends Activity {
    private PDDocument document;
    private PDFRenderer renderer;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_reader);
        try {
            PDFBoxResourceLoader.init(getApplicationContext());
            document = PDDocument.load(new File(getIntent().getStringExtra("file")));
            renderer = new PDFRenderer(document);
        } catch (Exception e) {
            cantOpen();
            return;
        }
        findViewById(R.id.prev_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page - 1);
            }
        });
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page + 1);
            }
        });
        showPage(0);
    }

    private void showPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) {
            return;
        }
        try {
            ((ImageView) findViewById(R.id.page_image)).setImageBitmap(renderer.renderImage(index, 2f));
        } catch (IOException e) {
            cantOpen();
            return;
        }
        page = index;
        ((TextView) findViewById(R.id.page_number)).setText((index + 1) + " / " + document.getNumberOfPages());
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
