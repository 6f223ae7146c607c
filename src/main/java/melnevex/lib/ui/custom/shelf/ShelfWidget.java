/*
 * An empty LinearLayout subclass. Its only constructor takes just a Context, so it is built from
 * code rather than inflated.
 */
package melnevex.lib.ui.custom.shelf;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A shelf row of the store; passed along with widget actions.
 */
public class ShelfWidget extends LinearLayout {
    public ShelfWidget(Context context) {
        super(context);
    }
}
