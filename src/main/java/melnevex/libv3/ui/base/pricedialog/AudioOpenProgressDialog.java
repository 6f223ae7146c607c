/*
 * A cancelable progress dialog with the general loading string as its message, set once in the
 * constructor. Showing and dismissing it are left to the caller.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.ProgressDialog;
import android.content.Context;

import melnevex.libv3.ResourceIds;

/**
 * Shown while an audio book from the search results opens in the player.
 */
public class AudioOpenProgressDialog extends ProgressDialog {

    public AudioOpenProgressDialog(Context context) {
        super(context);
        setMessage(context.getString(ResourceIds.string.loading));
        setCancelable(true);
    }
}
