/*
 * Base for list rows built on a FrameLayout; subclasses supply initViews to find their child
 * views, and T names the row's data type.
 */
package melnevex.libv3.ui.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A list row that inflates its layout into itself and then looks up its views in initViews().
 */
public abstract class BaseItemView<T> extends FrameLayout {

    public BaseItemView(Context context) {
        super(context);
    }

    protected abstract void initViews();
}
