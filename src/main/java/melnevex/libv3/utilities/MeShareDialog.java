/*
 * Opens the system chooser for a plain-text ACTION_SEND carrying the Me id.
 */
package melnevex.libv3.utilities;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares an item's "Me" id through the apps that take plain text.
 */
public class MeShareDialog {

    private final Activity activity;

    public MeShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String title, String meId, int type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The title only heads the chooser; the shared text is the id alone.
        intent.putExtra(Intent.EXTRA_TEXT, meId);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
