/*
 * Static helpers for a content-type label, a network presence check, a readable device name and a
 * per-user API path built from the active client session.
 */
package melnevex.lib.v3.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.text.DecimalFormat;

import melnevex.lib.ookbeeme.service.ServiceManager;

/**
 * This class is used to store Utill functions which related to app only.
 */
public class AppUtils {

    private static long megabyte = 1000000L;
    private static DecimalFormat sizeFormat = new DecimalFormat("#.#");
    private static int defaultType = 1;

    /**
     * Maps type codes to labels: 1 gives Book, 2 gives Magazine, and both 3 and 4 give Newspaper;
     * any other code yields an empty string.
     */
    public static String getTypeLabel(int type) {
        String label = "";
        if (type == 1)
            label = "Book";
        else if (type == 2)
            label = "Magazine";
        else if (type == 3)
            label = "Newspaper";
        else if (type == 4)
            label = "Newspaper";

        return label;
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context falls back to the global app context, and if that is also null the check
        // reports no network.
        if (context == null) {
            context = AppGlobals.context;
            if (context == null) {
                return false;
            }
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only checks that an active network exists; no connection state or reachability is
        // examined.
        return activeNetwork != null;
    }

    public static String getDeviceName() {
        String manufacturer = Build.BRAND;
        try {
            // Capitalises the first letter of the brand, e.g. "abc" becomes "Abc"; an empty brand
            // throws on charAt and is kept as it was.
            manufacturer = Character.toString(manufacturer.charAt(0)).toUpperCase() + manufacturer.substring(1);
        } catch (Exception e) {
        }
        String model = Build.MODEL;
        return manufacturer + " " + model;
    }

    public static String getMePath() {
        // Builds "me/<userId>" from the current session's account; every link in this chain is
        // dereferenced without checks, so a signed-in session is required.
        return "me/" + ServiceManager.getInstance().getClient().getSession().getAccount().getUserId();
    }
}
