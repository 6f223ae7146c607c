/*
 * ORMLite row that links a library item to a custom shelf and carries a pending-sync status stored
 * as an int. Rows are built either from explicit values or from a server CollectionLibraryInfo,
 * which also supplies the sync time stamp. getStatus turns the stored int back into the enum.
 * deleteFromDatabase removes the row from the user library database opened for the given key.
 */
package melnevex.lib.v3.data.adapter.mylibrary;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryInfo;

/**
 * One issue on one custom shelf (collection). A row with no issue code and no item type stands for the shelf
 * itself. status says what the server still has to be told; oldShelfName is set while a rename is unsent.
 */
@DatabaseTable(tableName = "UserMatchingLibraryInfo")
public class UserMatchingLibraryInfo {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String issueCode;
    @DatabaseField
    private String itemType;
    @DatabaseField
    private String shelfName;
    @DatabaseField
    private String oldShelfName;
    /**
     * Holds Status.getValue(), 0 to 2; any other value reads back as Normal.
     */
    @DatabaseField
    private int status;
    /**
     * Only the CollectionLibraryInfo constructor sets it; rows built from plain values keep null.
     */
    @DatabaseField
    private String timeStamp;

    public UserMatchingLibraryInfo() {
    }

    public UserMatchingLibraryInfo(String issueCode, String itemType, String shelfName, Status status) {
        this.issueCode = issueCode;
        this.itemType = itemType;
        this.shelfName = shelfName;
        this.status = status.getValue();
    }

    public UserMatchingLibraryInfo(CollectionLibraryInfo info, Status status) {
        // The collection's key becomes the issue code, and its collection name becomes the shelf
        // name.
        this(info.getKey(), info.getItemType(), info.getCollectionName(), status);
        this.timeStamp = info.getSyncTimeStamp();
    }

    public String getIssueCode() {
        return issueCode;
    }

    public String getItemType() {
        return itemType;
    }

    public String getShelfName() {
        return shelfName;
    }

    public void setShelfName(String shelfName) {
        this.shelfName = shelfName;
    }

    public String getOldShelfName() {
        return oldShelfName;
    }

    public void setOldShelfName(String oldShelfName) {
        this.oldShelfName = oldShelfName;
    }

    public Status getStatus() {
        // Unknown stored numbers fall back to Normal; e.g. 5 reads as Normal.
        return status == Status.MustAddToServer.getValue() ? Status.MustAddToServer
                : status == Status.MustDeleteToServer.getValue() ? Status.MustDeleteToServer : Status.Normal;
    }

    public void setStatus(Status status) {
        this.status = status.getValue();
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public boolean deleteFromDatabase(Context context, String key) {
        try {
            // True only when exactly one row was deleted; any exception is printed and reported as
            // false.
            return OrmUserLibraryDatabaseManager.getInstance(context, key).getHelper().getUserMatchingLibraryInfoDao().delete(this) == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The numbers are what the status column stores. */
    public enum Status {
        Normal(0), MustAddToServer(1), MustDeleteToServer(2);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
