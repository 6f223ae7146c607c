/*
 * A progress dialog whose message is set once in the constructor from a string resource. The
 * caller shows and dismisses it, and the back key can cancel it.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.Activity;
import android.app.ProgressDialog;

import melnevex.libv3.ResourceIds;

/** Shown while an audio book's chapters load. Cancelling it keeps the player from opening. */
public class AudioDownloadDialog extends ProgressDialog {

    public AudioDownloadDialog(Activity activity) {
        super(activity);
        setMessage(activity.getString(ResourceIds.StringIds.audio_loading_chapters));
        setCancelable(true);
    }
}
