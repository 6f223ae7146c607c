/*
 * Static one-liner that builds a Toast from text and duration and shows it.
 */
package melnevex.lib.ui.alert;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
