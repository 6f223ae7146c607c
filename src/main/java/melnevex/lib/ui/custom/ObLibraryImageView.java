/*
 * Draws the ImageView's normal content and then, per flag, a filled circle in the top-right corner
 * and a filled strip along the bottom of the left half. Both marks are sized from the view's
 * width, and one reused Paint is recoloured before each shape.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A cover image with two corner marks: primary (read to the end) top right, secondary (sample)
 * bottom left.
 */
public class ObLibraryImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean primaryMark;
    private boolean secondaryMark;

    public ObLibraryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each setter calls invalidate, so the change shows on the next draw pass.
     */
    public void setPrimaryMark(boolean mark) {
        primaryMark = mark;
        invalidate();
    }

    public void setSecondaryMark(boolean mark) {
        secondaryMark = mark;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The mark size is a tenth of the width. A 200-pixel-wide view gets r = 20: a circle
        // centred at (180, 20) that touches the top and right edges, and a strip 20 pixels high
        // spanning x from 0 to 100.
        float r = getWidth() / 10f;
        if (primaryMark) {
            paint.setColor(Color.rgb(0x33, 0x99, 0x33));
            canvas.drawCircle(getWidth() - r, r, r, paint);
        }
        if (secondaryMark) {
            paint.setColor(Color.rgb(0xee, 0x88, 0x00));
            canvas.drawRect(0, getHeight() - r, getWidth() / 2f, getHeight(), paint);
        }
    }
}
