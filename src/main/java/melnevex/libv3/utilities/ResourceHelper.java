/*
 * Static shortcuts that read resources, or one string from them, through the given context, which
 * must not be null.
 */
package melnevex.libv3.utilities;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the app's resources through a context.
 */
public class ResourceHelper {

    public static Resources getResources(Context context) {
        return context.getResources();
    }

    public static String getString(Context context, int resId) {
        return getResources(context).getString(resId);
    }
}
