/*
 * TextView capped at four lines that toggles on each tap between four lines and no limit, acting
 * as its own click listener.
 */
package melnevex.libv3.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** A text shown in a few lines; a tap shows all of it, another tap folds it again. */
public class ExpandableTextView extends TextView implements View.OnClickListener {

    private static final int COLLAPSED_LINES = 4;
    private boolean expanded;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        expanded = !expanded;
        // For example, the first tap sets expanded true and the limit to Integer.MAX_VALUE; the
        // second tap goes back to 4.
        setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
    }
}
