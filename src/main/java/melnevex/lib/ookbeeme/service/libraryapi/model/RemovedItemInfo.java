/*
 * Immutable code-and-status pair. LibraryApi.requestInitSyncLibrary turns it into a code and
 * isRemove entry, sending any status other than 0 as removed.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

/** An item code the device already holds, sent by the first library sync; status 0 = kept, 1 = removed. */
public class RemovedItemInfo {

    private final String code;
    private final int status;

    public RemovedItemInfo(String code, int status) {
        this.code = code;
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }
}
