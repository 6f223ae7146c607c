/*
 * Static app-wide settings: a tablet flag, a billing check against the library's payment method,
 * and a default cache duration.
 */
package com.app;

import melnevex.lib.config.PaymentMethods;

/**
 * Device and billing settings read by the store screens.
 */
public class AppConfig {

    /** Set at start-up from the device's screen size. */
    public static boolean isTablet;

    /** Purchases go through Google Play when the app's payment method is in-app billing. */
    public static boolean isGooglePlayBilling() {
        // Comparing from the literal side means a null payment method gives false instead of
        // throwing.
        return "INAPP".equals(PaymentMethods.PAYMENT_METHOD);
    }

    public static class CacheDuration {
        /**
         * 60 × 60 × 1000 is 3,600,000 milliseconds, one hour.
         */
        public static final long DEFAULT = 60 * 60 * 1000;
    }
}
