/*
 * One eager singleton, reached through getInstance or getAppData, that holds service and store
 * objects created with it. Account values are never cached: getAccount asks SessionManager each
 * time, and the inner UserSession reads the current account on each call, so a sign-in or sign-out
 * shows at once. Config and DeviceInfo are made fresh on each call and only read the locale and
 * PaymentMethods.
 */
package melnevex.lib.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import melnevex.lib.api.PaymentService;
import melnevex.lib.api.PurchaseService;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.net.EpubStore;
import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.store.AccountService;
import melnevex.lib.app.store.IssueCodeStore;
import melnevex.lib.store.LibraryStore;

/**
 * The app's context object: the app code, the signed-in account (the service session's), the account and payment
 * services and the local library store. melnevex.lib.store/api/net AppContext callers use this one.
 */
public class AppContext {

    /**
     * Built at class load, so the services exist before any screen asks for them.
     */
    private static final AppContext INSTANCE = new AppContext();

    private final AccountService accountService = new AccountService();
    private final LibraryStore libraryStore = new LibraryStore();
    private final EpubStore epubStore = new EpubStore();
    private final PaymentService paymentService = new PaymentService();
    private final PurchaseService purchaseService = new PurchaseService();
    private final UserSession userSession = new UserSession();
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public static AppContext getAppData() {
        return INSTANCE;
    }

    public String getAppCode() {
        return PaymentMethods.appCode;
    }

    /**
     * Returns the app code too, so key and code are always equal.
     */
    public String getAppKey() {
        return PaymentMethods.appCode;
    }

    public Account getAccount() {
        return SessionManager.getInstance().getAccount();
    }

    public Account getCurrentUser() {
        return getAccount();
    }

    public String getToken() {
        // A missing token gives null. The account is looked up twice, and a null account would
        // throw here.
        return getAccount().getToken() == null ? null : getAccount().getToken().getAccessToken();
    }

    /**
     * getSession, getUserSession, getUserManager and getDatabase all return this one shared
     * UserSession.
     */
    public UserSession getSession() {
        return userSession;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public UserSession getUserManager() {
        return userSession;
    }

    public UserSession getDatabase() {
        return userSession;
    }

    public Config getConfig() {
        // A new Config on each call; it holds no state, so any copy is as good as another.
        return new Config();
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo();
    }

    public AccountService getAccountService() {
        return accountService;
    }

    public EpubStore getEpubStore() {
        return epubStore;
    }

    public LibraryStore getLibraryStore() {
        return libraryStore;
    }

    public PaymentService getPaymentService() {
        return paymentService;
    }

    public PurchaseService getPurchaseService() {
        return purchaseService;
    }

    public void setFlag(String name, boolean value) {
        flags.put(name, value);
    }

    /** The signed-in user as the local stores name it: one key for database, preferences and storage. */
    public class UserSession {

        /**
         * Each getter reads the current account, so the values follow sign-in changes.
         */
        public String getUserId() {
            return getAccount().getUserKey();
        }

        public String getDatabaseName() {
            return getAccount().getDatabaseName();
        }

        /**
         * Returns the database name, the same value as getDatabaseName.
         */
        public String getConfig() {
            return getAccount().getDatabaseName();
        }

        public void setLibrarySynced(boolean synced) {
            // Sets the flag on the shared LibraryStore, not on a per-user copy.
            libraryStore.setSynced(synced);
        }

        public IssueCodeStore getIssueCodeStore(int type) {
            // A new IssueCodeStore on each call, each wrapping the library store's collection of
            // that type, so saving any of them saves that collection.
            return new IssueCodeStore(libraryStore.getCollection(type));
        }
    }

    public static class Config {
        public String getLanguage() {
            // The device's default language code at call time, such as "en".
            return Locale.getDefault().getLanguage();
        }
    }

    public static class DeviceInfo {
        public String getDeviceId() {
            // Reads PaymentMethods.deviceId on each call, so it reflects whatever was last
            // assigned there.
            return PaymentMethods.deviceId;
        }
    }
}
