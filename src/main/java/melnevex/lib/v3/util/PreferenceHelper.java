/*
 * Thin wrappers over the default shared preferences: a network settings reset, the new-issue check
 * interval in milliseconds, and adding or removing a change listener.
 */
package melnevex.lib.v3.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

public class PreferenceHelper {
    public static void resetNetworkSettings(Context context){
        // The network reset amounts to the single HTTPS preference write below.
        disableHttps(context);
    }

    public static void disableHttps(Context context){
        SharedPreferences obPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores false under pref_disable_https; commit writes synchronously before returning.
        obPrefs.edit().putBoolean("pref_disable_https", false).commit();
    }

    public static int getIssueCheckIntervalMs(Context context){
        SharedPreferences obPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is stored as a string of seconds with default "3600", giving 3,600,000 ms. A
        // non-numeric value throws NumberFormatException, and values above 2,147,483 seconds
        // overflow the int product.
        return 1000 * Integer.valueOf(obPrefs.getString("pref_new_issue_frequency_checking", "3600"));
    }

    public static void registerPreferenceListener(Context context, OnSharedPreferenceChangeListener listener){
        SharedPreferences obPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Android shared preferences keep only a weak reference to listeners, so the caller must
        // hold the listener and pass the same instance to unregister.
        obPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterPreferenceListener(Context context, OnSharedPreferenceChangeListener listener){
        SharedPreferences obPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        obPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
