/*
 * getBaseUrl resolves the URL on each call, trying the property, then the preference, then the
 * resource, and ensures a trailing slash; url joins a path to that base. A context is needed for
 * the last two sources. init stores the first one given, and getBaseUrl falls back to
 * AppController when none was given.
 */
package melnevex.lib.ookbeeme.service;

import android.content.Context;
import android.preference.PreferenceManager;

import melnevex.lib.v3.app.AppController;

import com.melnevex.isee.R;

/**
 * The one base-URL setting of the back end: the string resource service_base_url, overridden at run time by the
 * system property "melnevex.service.url" or the default preference "service_base_url".
 */
public final class ServiceConfig {

    public static final String PROPERTY = "melnevex.service.url";
    public static final String PREFERENCE = "service_base_url";

    private static Context context;

    private ServiceConfig() {
    }

    public static void init(Context ctx) {
        if (ctx != null && context == null) {
            // The application context is kept in preference to ctx, so the static field does not
            // hold an activity.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static String getBaseUrl() {
        if (context == null && AppController.getInstance() != null) {
            init(AppController.getInstance());
        }
        String url = System.getProperty(PROPERTY);
        // Without a context, only the system property can supply the URL.
        if (url == null && context != null) {
            url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE, null);
            if (url == null) {
                url = context.getString(R.string.service_base_url);
            }
        }
        if (url == null) {
            throw new IllegalStateException("service base URL not set");
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /** A path relative to the base URL ("api/..."), or a full URL as it is. */
    public static String url(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // One leading slash is dropped so the join has exactly one slash. For example, base "B"
        // and path "/api/me" give "B/api/me".
        return getBaseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }
}
