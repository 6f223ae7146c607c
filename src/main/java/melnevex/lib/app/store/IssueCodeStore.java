/*
 * A thin view over one IssueCollection; the Preference object is created once and reads through to
 * the collection on every get.
 */
package melnevex.lib.app.store;

import java.util.List;

import melnevex.lib.store.issue.IssueCollection;

/**
 * The downloaded issue codes of one type (the library store's IssueCollection) as the storage code reads them:
 * getPreference().get() is the live list, save() keeps it.
 */
public class IssueCodeStore {
    private final IssueCollection collection;
    private final Preference preference = new Preference();

    public class Preference {
        public List<String> get() {
            // Each get asks the collection again, so it reflects the collection at that moment.
            return collection.getIssueList().getCodes();
        }
    }

    public IssueCodeStore(IssueCollection collection) {
        this.collection = collection;
    }

    public Preference getPreference() {
        return preference;
    }

    public void save() {
        // Saving is delegated, since the store keeps nothing of its own to write.
        collection.save();
    }
}
