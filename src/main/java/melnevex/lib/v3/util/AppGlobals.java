/*
 * A mutable static field; it stays null until some code assigns it.
 */
package melnevex.lib.v3.util;

import android.content.Context;

/** The context used when a caller has none. */
public class AppGlobals {
    public static Context context;
}
