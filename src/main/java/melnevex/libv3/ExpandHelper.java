/*
 * Slides a list row's front view left by its delete view's width to show that view, and slides it
 * back. bind() wires the touch gesture to open() and reset(), and attach() closes the open row
 * once the list starts scrolling. openFront and openDelete are shared by every row bound through
 * one helper and record the single open row.
 */
package melnevex.libv3;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * Swipe-to-delete for list rows: swiping a row's front view left shows its delete view. One row is
 * open at a time; scrolling the list closes it.
 */
public class ExpandHelper {
    /**
     * Raw pixels, not scaled by screen density; a horizontal move of 40 or less between down and
     * up changes nothing.
     */
    private static final int MIN_SWIPE_PX = 40;
    private View openFront, openDelete;

    public void attach(ExpandableListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE && openFront != null) {
                    reset(openFront, openDelete);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /** Makes the front view swipeable. */
    public void bind(final View front, final View delete) {
        front.setOnTouchListener(new View.OnTouchListener() {
            float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Example: down at x=300 and up at x=250 give dx=-50, which opens the row; up
                    // at x=350 gives +50, which closes it.
                    float dx = event.getX() - downX;
                    if (dx < -MIN_SWIPE_PX) {
                        open(front, delete);
                    } else if (dx > MIN_SWIPE_PX) {
                        reset(front, delete);
                    }
                }
                // Consuming every event keeps the row's own click handling from running.
                return true;
            }
        });
    }

    public void open(View front, View delete) {
        // Closes the other open row first, so only one stays open.
        if (openFront != null && openFront != front) {
            reset(openFront, openDelete);
        }
        delete.setVisibility(View.VISIBLE);
        // Uses the delete view's laid-out width; before layout that width is 0 and the row does
        // not move.
        front.setTranslationX(-delete.getWidth());
        openFront = front;
        openDelete = delete;
    }

    public void reset(View front, View delete) {
        front.setTranslationX(0);
        delete.setVisibility(View.INVISIBLE);
        // Only resetting the open row clears the record; resetting any other row leaves it in
        // place.
        if (front == openFront) {
            openFront = null;
        }
    }
}
