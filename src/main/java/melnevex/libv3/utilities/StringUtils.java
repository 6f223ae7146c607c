/*
 * Static lookups that use the given context, or the one saved by init when the context is null.
 */
package melnevex.libv3.utilities;

import android.content.Context;
import android.content.res.Resources;

/** The app's strings; the application context set by init() serves when no context is given. */
public class StringUtils {
    private static Context appContext;

    public static void init(Context context) {
        // Until this runs, a call with a null context throws NullPointerException.
        appContext = context;
    }

    public static Resources getResources(Context context) {
        return (context != null ? context : appContext).getResources();
    }

    /**
     * Gives the same result as getResources; the localized variants add nothing here.
     */
    public static Resources getLocalizedResources(Context context) {
        return getResources(context);
    }

    public static String getString(Context context, int resId) {
        return getResources(context).getString(resId);
    }

    public static String getLocalizedString(Context context, int resId) {
        return getString(context, resId);
    }
}
