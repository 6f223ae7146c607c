/*
 * Sends screen views, plus account, purchase, issue and deep-link events, to the application's
 * APP_TRACKER analytics tracker. Each public method fixes the category and action and builds the
 * label text, and every event then goes out through trackEvent.
 */
package melnevex.lib.core;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import melnevex.lib.TrackerHolder;

/** The screens and events the app reports to its analytics tracker. */
public class AppTracker {
    private final Tracker tracker;

    /**
     * The application object must implement TrackerHolder, or the cast throws ClassCastException.
     */
    public AppTracker(Context context) {
        tracker = ((TrackerHolder) context.getApplicationContext()).getTracker(TrackerHolder.TrackerType.APP_TRACKER);
    }

    public void trackScreen(String screenName) {
        // The screen name stays set on the tracker, so later hits from it also carry this name.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void trackEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public void trackRegistration() {
        trackEvent("Account", "Register", "");
    }

    public void trackLogin(String method) {
        trackEvent("Account", "Login", method);
    }

    public void trackLogout() {
        trackEvent("Account", "Logout", "");
    }

    public void trackProfileUpdate(String handle, String email) {
        trackEvent("Account", "Profile Update", handle);
    }

    public void trackDeepLink(String url, String key, String value, List<QueryParam> params) {
        StringBuilder label = new StringBuilder(url);
        for (QueryParam param : params) {
            label.append(' ').append(param.getKey()).append(param.getValue());
        }
        trackEvent("Deep Link", key == null ? "open" : key + value, label.toString());
    }

    public void trackSubscriptionPurchase(String magazineName, String issueCode) {
        trackEvent("Purchase", "Subscription", magazineName + " " + issueCode);
    }

    public void trackIssuePurchase(String magazineName, String issueTitle, String magazineId, String type, String issueId) {
        // E.g. "Weekly", "No. 5", "M1", "single" and "I9" send action "single" with label "Weekly
        // / No. 5 (M1/I9)".
        trackEvent("Purchase", type, magazineName + " / " + issueTitle + " (" + magazineId + "/" + issueId + ")");
    }

    public void trackIssueAction(String magazineName, String issueName, String code, String type, String issueCode) {
        trackEvent("Issue", type, magazineName + " / " + issueName + " (" + code + "/" + issueCode + ")");
    }
}
