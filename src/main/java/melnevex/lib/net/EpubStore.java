/*
 * Each getRequest makes a new DownloadRequest for the issue, scoped to the account key read from
 * AppContext at that moment.
 */
package melnevex.lib.net;

import melnevex.lib.app.AppContext;
import melnevex.lib.ui.download.event.DownloadEvent;

/** The signed-in account's downloaded books. */
public class EpubStore {

    public DownloadRequest getRequest(DownloadEvent issue) {
        return new DownloadRequest(issue, getAccount());
    }

    /** The account's storage key, the name of its folder. */
    public String getAccount() {
        // This is Account's user key, so it is "0" when no token is set.
        return AppContext.getInstance().getAccount().getAccountId();
    }
}
