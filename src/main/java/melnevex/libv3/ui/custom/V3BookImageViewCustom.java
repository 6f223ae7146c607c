/*
 * ImageView that, while a highlight text is set, draws a coloured band across the top sixth with
 * the text on it; both setters invalidate so onDraw repaints.
 */
package melnevex.libv3.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Cover image that can carry a highlight band with a short text. Styles: 0 grey, 1 red, 2 blue,
 * 3 yellow, 4 green.
 */
public class V3BookImageViewCustom extends ImageView {

    private static final int[] COLORS = {Color.GRAY, Color.RED, Color.BLUE, Color.YELLOW, Color.GREEN};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String highlightText;
    private int highlightStyle;

    public V3BookImageViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHighlight(String text, int style) {
        // A null text becomes empty, so the band is still drawn; only clearHighlight removes it. A
        // style outside 0 to 4 makes onDraw throw ArrayIndexOutOfBoundsException.
        highlightText = text == null ? "" : text;
        highlightStyle = style;
        invalidate();
    }

    public void clearHighlight() {
        highlightText = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (highlightText == null) {
            return;
        }
        // For example, a 300 px tall view gives band 50, text size 30, x 12.5 and baseline 37.5.
        float band = getHeight() / 6f;
        paint.setColor(COLORS[highlightStyle]);
        canvas.drawRect(0, 0, getWidth(), band, paint);
        paint.setColor(highlightStyle == 3 ? Color.BLACK : Color.WHITE);
        paint.setTextSize(band * 0.6f);
        canvas.drawText(highlightText, band / 4, band * 0.75f, paint);
    }
}
