/*
 * Static helpers. The three timestamp methods all delegate to Clock.now and return the same UTC
 * text, and the dp helpers scale by the display density.
 */
package melnevex.lib;

import android.content.Context;

/** Sizes (dp and pixels, screen, dialog), timestamps and file-name extensions. */
public class Dimens {
    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 3 dp gives 4.5, rounded
        // to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int toPixels(int dp, Context context) {
        return dpToPx(dp, context);
    }

    /** Screen width in dp. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /** Screen height in dp. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    /** Nine tenths of the screen width, in pixels. */
    public static int getDialogWidth(Context context) {
        // Integer math that multiplies before dividing: a screen 1080 pixels wide gives 972.
        return context.getResources().getDisplayMetrics().widthPixels * 9 / 10;
    }

    public static String getTimestamp() {
        return Clock.now();
    }

    public static String current() {
        return Clock.now();
    }

    public static String getCurrentDateString() {
        return Clock.now();
    }

    public static boolean hasExtension(String name, String extension) {
        // The match is case-insensitive and includes the dot, so "x.PDF" has extension "pdf" but
        // "xpdf" does not.
        return name.toLowerCase().endsWith("." + extension.toLowerCase());
    }

    /** "a/b.html" with "ob" gives "a/b.ob". */
    public static String replaceExtension(String name, String extension) {
        int dot = name.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, so "a.b/c" with "ob" gives "a.b/c.ob".
        // A name with no dot just gets the extension added.
        return (dot > name.lastIndexOf('/') ? name.substring(0, dot) : name) + "." + extension;
    }
}
