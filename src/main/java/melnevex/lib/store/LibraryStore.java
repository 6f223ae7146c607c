/*
 * Caches one IssueCollection per item type, each bound to the user key of the account signed in
 * when that type was first asked for. When the account changes the cache must be cleared, which
 * setAccount does. Otherwise a later user would read the earlier user's collections.
 */
package melnevex.lib.store;

import android.util.SparseArray;

import melnevex.lib.data.AccountInfo;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.store.issue.IssueCollection;
import melnevex.lib.v3.app.AppController;

/** The signed-in user's local library store: issue codes per item type and whether it is synced with the server. */
public class LibraryStore {

    /**
     * SparseArray is not thread-safe, so every access goes through the synchronized methods;
     * getCollectionByType only delegates to one of them.
     */
    private final SparseArray<IssueCollection> collections = new SparseArray<IssueCollection>();
    private boolean synced;

    public synchronized IssueCollection getCollection(int type) {
        IssueCollection collection = collections.get(type);
        // Built lazily. The constructor reads the saved codes from preferences, so the first call
        // for each type does that read.
        if (collection == null) {
            collection = new IssueCollection(AppController.getInstance().getContext(),
                    SessionManager.getInstance().getAccount().getUserKey(), type);
            collections.put(type, collection);
        }
        return collection;
    }

    public IssueCollection getCollectionByType(int type) {
        return getCollection(type);
    }

    public synchronized void clearCache() {
        collections.clear();
    }

    /**
     * Drops every cached collection so that the next getCollection builds them with the
     * then-current user key; the argument itself is not read.
     */
    public void setAccount(AccountInfo account) {
        clearCache();
    }

    /** The signed-in user's database name (also the name of the account's folder). */
    public String getDatabase() {
        return SessionManager.getInstance().getAccount().getDatabaseName();
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
