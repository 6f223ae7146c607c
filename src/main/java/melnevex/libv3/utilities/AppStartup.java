/*
 * Copies the device's Android id and the outside SDKs' switches, keys and ids from the app's
 * resources into static fields of PaymentMethods. It then configures Google Analytics and Parse
 * from them and starts PlaceholderUtils. Code that reads those fields sees their defaults until
 * init has run, so init belongs at application start.
 */
package melnevex.libv3.utilities;

import android.app.Application;
import android.content.res.Resources;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.Parse;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ui.custom.placeholder.PlaceholderUtils;
import melnevex.libv3.ResourceIds;

/**
 * The application's start-up: the device id, the outside SDKs' settings from resources, and the image loader.
 */
public class AppStartup {
    public static void init(Application app) {
        Resources res = app.getResources();
        // ANDROID_ID comes from the system, not from resources, so it is the one value here that
        // differs per device.
        PaymentMethods.deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        PaymentMethods.chartboostEnabled = res.getBoolean(ResourceIds.BoolIds.chartboost_enabled);
        PaymentMethods.chartboostAppId = res.getString(ResourceIds.StringIds.chartboost_app_id);
        PaymentMethods.chartboostAppSignature = res.getString(ResourceIds.StringIds.chartboost_app_signature);
        PaymentMethods.helpshiftEnabled = res.getBoolean(ResourceIds.BoolIds.helpshift_enabled);
        PaymentMethods.helpshiftApiKey = res.getString(ResourceIds.StringIds.helpshift_api_key);
        PaymentMethods.helpshiftDomain = res.getString(ResourceIds.StringIds.helpshift_domain);
        PaymentMethods.helpshiftAppId = res.getString(ResourceIds.StringIds.helpshift_app_id);
        PaymentMethods.parseAppId = res.getString(ResourceIds.StringIds.parse_app_id);
        PaymentMethods.parseClientKey = res.getString(ResourceIds.StringIds.parse_client_key);
        PaymentMethods.newRelicToken = res.getString(ResourceIds.StringIds.new_relic_token);
        PaymentMethods.installTrackingEnabled = res.getBoolean(ResourceIds.BoolIds.install_tracking_enabled);
        PaymentMethods.installTrackingKey = res.getString(ResourceIds.StringIds.install_tracking_key);
        // With the dry-run flag true, Google Analytics builds hits but does not send them.
        GoogleAnalytics.getInstance(app).setDryRun(res.getBoolean(ResourceIds.BoolIds.ga_dry_run));
        // Parse starts only when both its id and its client key are non-empty, so a build without
        // them skips it.
        if (!PaymentMethods.parseAppId.isEmpty() && !PaymentMethods.parseClientKey.isEmpty()) {
            Parse.initialize(app, PaymentMethods.parseAppId, PaymentMethods.parseClientKey);
        }
        PlaceholderUtils.init(app);
    }
}
