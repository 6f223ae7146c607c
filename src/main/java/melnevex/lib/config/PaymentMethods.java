/*
 * Holds the app's settings as static fields that any class reads or sets, and builds the storage
 * folders from StorageManager's root. The folder getters create their folder on every call, so
 * callers get a path that has already been asked to exist. The network checks all go through
 * checkNetwork, which can also tell the user with a short toast.
 */
package melnevex.lib.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import java.io.File;

import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.ResourceIds;
import melnevex.payment.methods.PaymentMethodList;

/** App configuration: app and store codes, payment methods, SDK keys, screen sizes and the app's folders. */
public class PaymentMethods {

    public static String appId = "MELNEVEX_ANDROID_001";
    /**
     * Copied from appId once, when the class loads; changing appId later leaves appCode and
     * appName as they were.
     */
    public static String appCode = appId;
    public static String appName = appId;
    public static String urlScheme = "melnevex.melnevex";
    public static String STORE_CODE = "MELNEVEX";
    public static String STORE_NAME = "MELNEVEX";
    public static String PAYMENT_METHOD = "WEB_TH";
    public static String CHANNEL = "ANDROID";
    public static String platform = "android";
    public static String selectedMethod = "";
    public static String deviceId;

    /**
     * Refers to the same array as PaymentMethodList.PAYMENT_METHODS, so a change to an element
     * through either name shows through both.
     */
    public static PaymentMethod[] methods = PaymentMethodList.PAYMENT_METHODS;
    public static boolean priceCheckEnabled = true;

    public static boolean chartboostEnabled = false;
    public static String chartboostAppId;
    public static String chartboostAppSignature;
    public static boolean helpshiftEnabled = false;
    public static String helpshiftApiKey;
    public static String helpshiftDomain;
    public static String helpshiftAppId;
    public static String parseAppId;
    public static String parseClientKey;
    public static String newRelicToken;
    public static boolean installTrackingEnabled = false;
    public static String installTrackingKey;
    public static boolean skipLaunchPrompt = false;

    /**
     * All four stay 0 until something sets them.
     */
    public static int portraitWidth;
    public static int portraitHeight;
    public static int landscapeWidth;
    public static int landscapeHeight;

    private static boolean loggedIn;

    public static void setLoggedIn(boolean isLoggedIn) {
        loggedIn = isLoggedIn;
    }

    public static File getRootDir() {
        return StorageManager.getRootDir();
    }

    public static File getBaseDir() {
        return getRootDir();
    }

    public static File getConfigDir() {
        return dir("config");
    }

    public static File getUserDir() {
        return dir("user");
    }

    /**
     * mkdirs() also makes any missing parent folders. Its result is not checked, so the File is
     * returned even when the folder could not be made; an existing folder is left as it is.
     */
    private static File dir(String name) {
        File dir = new File(getRootDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** True when a network is connected; otherwise, when showMessage, tells the user. */
    public static boolean checkNetwork(Context context, boolean showMessage) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the call gives null, which counts as not connected; the second
        // call reads the active network again.
        boolean connected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        if (!connected && showMessage) {
            Toast.makeText(context, ResourceIds.StringIds.no_connection, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    /**
     * Both this method and isLibrarySyncEnabled give exactly checkNetwork's answer and show the
     * same message.
     */
    public static boolean isAvailable(Context context, boolean showMessage) {
        return checkNetwork(context, showMessage);
    }

    public static boolean isLibrarySyncEnabled(Context context, boolean showMessage) {
        return checkNetwork(context, showMessage);
    }

    /**
     * One payment option for a list: its type code, title, icon resource and description, all
     * public and changeable.
     */
    public static class PaymentMethod {
        public int type;
        public String title;
        public int iconRes;
        public String description;

        public PaymentMethod(int type, String title, int iconRes, String description) {
            this.type = type;
            this.title = title;
            this.iconRes = iconRes;
            this.description = description;
        }

        /**
         * Lists that show items through toString() display the title; a null title gives null.
         */
        @Override
        public String toString() {
            return title;
        }
    }
}
