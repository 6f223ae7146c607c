/*
 * Hands a URL to whatever app takes ACTION_VIEW for it.
 */
package melnevex.libv3.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a web address in the device's browser.
 */
public class ExternalBrowser {
    private final Activity activity;

    public ExternalBrowser(Activity activity) {
        this.activity = activity;
    }

    public void open(String url) {
        try {
            // startActivity throws ActivityNotFoundException when no app handles the URL; the user
            // then gets a short toast instead of a crash.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No browser found.", Toast.LENGTH_SHORT).show();
        }
    }
}
