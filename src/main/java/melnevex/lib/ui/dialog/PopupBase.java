/*
 * Wraps a PopupWindow made from the anchor's context and gives subclasses the anchor, window and
 * WindowManager as protected fields. A subclass sets the content view, calls preShow to apply the
 * shared window settings, and then places the window itself. dismiss and the dismiss listener pass
 * straight through to the window.
 */
package melnevex.lib.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/** A popup window shown next to an anchor view; subclasses set the content and place it. */
public class PopupBase {

    protected View anchor;
    protected PopupWindow window;
    protected WindowManager windowManager;

    public PopupBase(View anchor) {
        this.anchor = anchor;
        window = new PopupWindow(anchor.getContext());
        windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public void setContentView(View root) {
        window.setContentView(root);
    }

    protected void preShow() {
        // A background is set, even a transparent one, because outside-touch dismissal relies on
        // the popup having a background.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }

    public void dismiss() {
        window.dismiss();
    }
}
