/*
 * Holds a process-wide shopping cart in static fields: four parallel lists with one entry per item
 * at the same index, plus a running total that addItem and removeItem keep in step.
 * getTotalWithTax adds a 6% charge to that total only when the tax_config string resource is
 * non-empty. The class also carries the payment method table, widget path strings, session
 * timings, and helpers that check the network, the bundle app id and debug status.
 */
package com.shop;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.data.PayItemInfo;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.PriceInfo;

/**
 * Shopping cart management for the bookstore application
 */
public class CartManager {

    public static boolean isCheckoutPending;

    public static String currentPaymentTitle = "";
    public static boolean isTablet = false;

    public static boolean isPromoApplied = false;
    public static boolean isTokenChecked = false;

    // Default payment methods
    public static PaymentMethods.PaymentMethod[] paymentOptions = {
            new PaymentMethods.PaymentMethod(102, "Credit Card (VISA/MASTER CARD)", ResourceIds.DrawableIds.ic_payment_card, null),
            new PaymentMethods.PaymentMethod(101, "Counter Service", ResourceIds.DrawableIds.ic_payment_counter_service, null),
            new PaymentMethods.PaymentMethod(105, "Prepaid Load or Postpaid Bill", ResourceIds.DrawableIds.ic_payment_mobile_operator, null),
            new PaymentMethods.PaymentMethod(106, "Prepaid Load or Postpaid Bill", ResourceIds.DrawableIds.ic_payment_mobile_operator_alt, null),
            new PaymentMethods.PaymentMethod(107, "Talk 'N Text Prepaid Load", ResourceIds.DrawableIds.ic_payment_talk_n_text, null),
            new PaymentMethods.PaymentMethod(104, "VISA / MASTER CARD", ResourceIds.DrawableIds.ic_payment_card, null),
            new PaymentMethods.PaymentMethod(103, "Other Payment Options", ResourceIds.DrawableIds.ic_payment_other, null),
            new PaymentMethods.PaymentMethod(109, "PayPal", ResourceIds.DrawableIds.ic_payment_paypal, null),
            new PaymentMethods.PaymentMethod(108, "VIETNAM_NGAN_LUONG", ResourceIds.DrawableIds.ic_payment_card, null),
            new PaymentMethods.PaymentMethod(110, "MALAYSIA_ONLINE_BANKING", ResourceIds.DrawableIds.ic_payment_card, null),
            new PaymentMethods.PaymentMethod(110, "MALAYSIA_CREDIT_CARD", ResourceIds.DrawableIds.ic_payment_card, null)
    };

    /**
     * Index i in priceItems, itemNames, bookItems and payItems describes the same cart item, so
     * these lists must change together, as addItem and removeItem do.
     */
    public static List<PriceInfo> priceItems = new ArrayList<PriceInfo>();
    public static List<String> itemNames = new ArrayList<String>();
    public static List<BookInfo> bookItems = new ArrayList<BookInfo>();
    public static List<PayItemInfo> payItems = new ArrayList<PayItemInfo>();

    public static String selectedCurrency = "";
    public static String selectedCountry = "";

    public static boolean isOfflineMode = false;

    // Internal total - starts at 0, updated via addItem() / removeItem() /
    // resetTotal().
    private static double totalPrice = 0.0;

    /**
     * Built from PaymentMethods.appId once, when this class initializes.
     */
    public static final String widgetPackage = "app/" + PaymentMethods.appId + "/widgetpackage";
    public static String pendingOrderId = "";
    public static String pendingPaymentId = "";

    public static String wishlistWidget = "wishlist";
    public static String lastError = "";
    public static String bookFeatureWidget = "book.feature";
    public static String categoryWidget = "category";
    public static String brandAppWidget = "brandapp";
    public static String newArrivalWidget = "newarrival";
    public static String lastCouponCode = "";
    public static String topChartWidget = "topchart";
    public static String lastShippingCode = "";
    public static String newReleaseWidget = "newrelease";
    public static String lastVoucherCode = "";
    /**
     * These three paths embed a fixed app id instead of reading PaymentMethods.appId.
     */
    public static String authorWidget = "app/MELNEVEX_ANDROID_001/widget/author";
    public static String publisherWidget = "app/MELNEVEX_ANDROID_001/widget/publisher";
    public static String narratorWidget = "app/MELNEVEX_ANDROID_001/widget/narrator";

    /**
     * Reads the tax_config resource through the AppController context on every call, so that
     * controller must already hold a context.
     */
    public static double getTotalWithTax() {
        // Config check: skip tax calculation if taxRate config is empty/null
        String taxConfig = melnevex.lib.v3.app.AppController.getInstance().getContext().getResources().getString(ResourceIds.StringIds.tax_config);
        if (taxConfig == null || taxConfig.isEmpty()) {
            return totalPrice;
        }
        // Adds a fixed 6 percent: a total of 200.0 returns 200.0 + 12.0 = 212.0.
        return totalPrice + getPercentOfTotal(6);
    }

    public static double getPercentOfTotal(int percentage) {
        // The product is a double, so dividing by 100f keeps double precision; 6 percent of 50.0
        // is 3.0.
        return totalPrice * percentage / 100f;
    }

    /**
     * priceInfo must be non-null because its price is added to the total.
     */
    public static void addItem(PriceInfo priceInfo, String name, BookInfo info, PayItemInfo payItemInfo) {
        // Each insert goes to index 0, so the newest item comes first and all four lists stay
        // aligned.
        priceItems.add(0, priceInfo);
        itemNames.add(0, name);
        bookItems.add(0, info);
        payItems.add(0, payItemInfo);
        totalPrice += priceInfo.getPrice();
    }

    public static double getTotalPrice() {
        return totalPrice;
    }

    /**
     * Clears only the running total; the four item lists keep their entries.
     */
    public static void resetTotal() {
        totalPrice = 0.0;
    }

    /**
     * position must be a valid index in all four lists, or get throws IndexOutOfBoundsException
     * before anything changes.
     */
    public static void removeItem(int position) {
        // The price is read before the removals, while the entry still exists.
        totalPrice -= priceItems.get(position).getPrice();
        priceItems.remove(position);
        itemNames.remove(position);
        bookItems.remove(position);
        payItems.remove(position);
    }

    public static String getSeparator() {
        return " "; // Single space separator
    }

    // Network connectivity check
    public static boolean isNetworkAvailable(Context context) {
        // Returns true for any active network the system reports, without checking whether it is
        // connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

     public static boolean isBundleApp() {
        String[] bundleApps = {"BUNDITEBOOK_ANDROID_001", "BEYONDTRAINING_ANDROID_001"};
        for (String bundle : bundleApps) {
            // Calling equals on the literal means a null appId simply gives false.
            if (bundle.equals(PaymentMethods.appId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The values are in milliseconds: 5 * 60 * 1000 = 300000 for the session and 60 * 1000 = 60000
     * for refresh.
     */
    public static class Timeouts {
        // Session timeout: 5 minutes
        public static long SESSION_TIMEOUT_MS = 5 * 60 * 1000;
        // Refresh interval: 60 seconds
        public static long REFRESH_INTERVAL_MS = 60 * 1000;
    }

    public static class Cache {
        /**
         * Copies SESSION_TIMEOUT_MS when Cache initializes, so assigning SESSION_TIMEOUT_MS later
         * does not change EXPIRY.
         */
        public static long EXPIRY = Timeouts.SESSION_TIMEOUT_MS;
    }
    
    public static boolean isDebugBuild(Context context) {
        // A package name ending in .debug short-circuits the check, so the config service is
        // queried only for other packages.
        String packageName = context.getPackageName();
        return (packageName != null && packageName.endsWith(".debug"))
                || ServiceManager.getInstance().getConfigService().getConfig().getSettings().isDebugEnabled();
    }
}
