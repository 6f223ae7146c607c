/*
 * Drives one-page-at-a-time reading for subclasses. startPaging records the issue as read, wires
 * the prev and next buttons, and shows page 0. Every move goes through showPage, which changes the
 * current page only when the subclass could draw it.
 */
package melnevex.lib.ui.reader;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import melnevex.lib.PreferenceHelper;
import melnevex.lib.R;

/** A reader of one page at a time: prev/next buttons and "n / total" in page_number. */
public abstract class PagedActivity extends Activity {
    /**
     * Zero-based index of the page last drawn. It is 0 before any page is shown.
     */
    private int page;

    protected abstract int getPageCount();

    /** Shows the page; false if it can't be shown. */
    protected abstract boolean drawPage(int index);

    /** Marks the issue read (a read marker the library sync takes into the reading list), wires prev/next and shows the first page. */
    protected void startPaging(String issueCode) {
        // The layout holding prev_button, next_button and page_number must already be set, because
        // findViewById returns null for views it can't find.
        PreferenceHelper.getReadPreferences(this).edit().putBoolean(issueCode, true).apply();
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

    protected void showPage(int index) {
        // Moves out of range, such as prev on page 0, are ignored. A failed draw leaves the page
        // and the counter as they were. Index 2 of 10 pages shows "3 / 10".
        if (index >= 0 && index < getPageCount() && drawPage(index)) {
            page = index;
            ((TextView) findViewById(R.id.page_number)).setText((index + 1) + " / " + getPageCount());
        }
    }
}
