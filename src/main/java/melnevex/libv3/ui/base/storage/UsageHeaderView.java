/*
 * Vertical LinearLayout that inflates the usage header layout into itself and adds no logic of its
 * own.
 */
package melnevex.libv3.ui.base.storage;

import android.content.Context;
import android.widget.LinearLayout;

import melnevex.libv3.ResourceIds;

/** The first row of the storage screen: the usage figures, the limit bar, the switches and the clean-up button. */
public class UsageHeaderView extends LinearLayout {
    public UsageHeaderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, ResourceIds.LayoutIds.usage_header, this);
    }
}
