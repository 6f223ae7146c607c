/*
 * Holds one shared set of back-end objects: the session, the library, promotion and catalogue
 * request builders, the audio service and a fixed config. The API objects are static finals built
 * when the class loads, so every instance, including the subclass singletons, hands out the same
 * objects. The many accessors that return this let callers chain through whatever grouping name
 * they use. Session calls go to SessionManager.getInstance(), so setSession and getCurrentUser
 * write and read the one app-wide session.
 */
package melnevex.lib.ookbeeme.service;

import melnevex.lib.ookbeeme.service.catalogapi.CatalogApi;
import melnevex.lib.ookbeeme.service.libraryapi.LibraryApi;
import melnevex.lib.ookbeeme.service.model.AudioService;
import melnevex.lib.ookbeeme.service.promotion.PromotionApi;
import melnevex.lib.ookbeeme.service.response.AuthToken;

/**
 * The one entry to the back end: the session and the API objects. ServiceRegistry, ServiceContext, ServiceLocator,
 * ServiceProvider, MeService, MemberService and MelnevexMeService are this entry under the names their callers use;
 * the accessors that only name a grouping (getClient(), getRequestService(), getApiFactory(), ...) return it too.
 */
public class ServiceManager {

    /**
     * INSTANCE is built during class initialisation, before the fields below are set; this holds
     * up because the constructor reads none of them and the accessors read them only when called.
     */
    private static final ServiceManager INSTANCE = new ServiceManager();
    private static final LibraryApi LIBRARY = new LibraryApi();
    private static final PromotionApi PROMOTIONS = new PromotionApi();
    private static final CatalogApi CATALOG = new CatalogApi();
    private static final AudioService AUDIO = new AudioService();
    private static final Config CONFIG = new Config();

    /**
     * Protected so ServiceProvider and ServiceRegistry can build their own singletons; those
     * instances still return the same static API objects.
     */
    protected ServiceManager() {
    }

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public SessionManager<MelnevexService> getSession() {
        return SessionManager.getInstance();
    }

    public SessionManager<MelnevexService> getSessionManager() {
        return getSession();
    }

    public SessionManager<MelnevexService> getAccountManager() {
        return getSession();
    }

    /**
     * The shared session puts the token on the account before making it current.
     */
    public void setSession(Account account, AuthToken token) {
        getSession().setSession(account, token);
    }

    /**
     * Returns the guest account until setSession has been called.
     */
    public Account getCurrentUser() {
        return getSession().getAccount();
    }

    public ServiceManager getClient() {
        return this;
    }

    public ServiceManager getApiClient() {
        return this;
    }

    public ServiceManager getRequestService() {
        return this;
    }

    public ServiceManager getServices() {
        return this;
    }

    public ServiceManager getApiManager() {
        return this;
    }

    public ServiceManager getApiFactory() {
        return this;
    }

    public ServiceManager getApi() {
        return this;
    }

    public ServiceManager getContentServices() {
        return this;
    }

    public ServiceManager getUserService() {
        return this;
    }

    public ServiceManager getConfigService() {
        return this;
    }

    public Config getConfig() {
        return CONFIG;
    }

    public LibraryApi getLibraryApi() {
        return LIBRARY;
    }

    public LibraryApi getLibraryService() {
        return LIBRARY;
    }

    public LibraryApi library() {
        return LIBRARY;
    }

    public PromotionApi promotions() {
        return PROMOTIONS;
    }

    public CatalogApi getShopApi() {
        return CATALOG;
    }

    public CatalogApi getCatalogApi() {
        return CATALOG;
    }

    public CatalogApi getShareApi() {
        return CATALOG;
    }

    public AudioService getAudioService() {
        return AUDIO;
    }

    /** The app's remote settings; this back end sends none, so debug stays off. */
    public static class Config {
        /**
         * Returns itself, so getConfig().getSettings() and getConfig() are the same object.
         */
        public Config getSettings() {
            return this;
        }

        public boolean isDebugEnabled() {
            return false;
        }
    }
}
