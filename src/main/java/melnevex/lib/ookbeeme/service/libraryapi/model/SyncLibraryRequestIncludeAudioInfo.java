/*
 * Immutable record of one library change, which LibraryApi.requestSyncLibrary copies field by
 * field into a request map. The time and item type are kept as strings and sent exactly as given,
 * with no parsing or checks. getIsRemove is sent under the key isRemove.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

/** One library change sent to the server: the item, whether it is removed (false = restored), when, its type. */
public class SyncLibraryRequestIncludeAudioInfo {

    private final String issueCode;
    private final boolean isRemove;
    private final String timeStamp;
    private final String itemType;

    public SyncLibraryRequestIncludeAudioInfo(String issueCode, boolean isRemove, String timeStamp, String itemType) {
        this.issueCode = issueCode;
        this.isRemove = isRemove;
        this.timeStamp = timeStamp;
        this.itemType = itemType;
    }

    public String getIssueCode() {
        return issueCode;
    }

    public boolean getIsRemove() {
        return isRemove;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getItemType() {
        return itemType;
    }
}
