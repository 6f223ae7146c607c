/*
 * One shelf assignment of an issue, stored in the ORMLite table CustomShelf under a generated
 * integer id. Besides the issue code and shelf name, a row keeps an integer status that marks
 * whether the change still has to be added to or deleted from the server. createOrUpdateToDatabase
 * and deleteFromDatabase open the ShelfDatabase for a given key and write or remove this object
 * through its CustomShelf DAO.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import melnevex.lib.ookbeeme.database.ShelfDatabase;

@DatabaseTable(tableName = "CustomShelf")
public class CustomShelfInfo implements Serializable, Comparable<CustomShelfInfo> {

    /**
     * The string constants name columns of this table, so they must match the field names below.
     */
    public static final int NONE_TYPE = -1;
    public static final String STATUS = "status";
    public static final String SHELF_NAME = "shelfName";
    public static final String TIME_STAMP = "timeStamp";
    public static final String ISSUE_CODE = "issueCode";
    /**
     * Generated by ORMLite on insert; allowGeneratedIdInsert also lets a row be inserted with an
     * id already set.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int id;
    @DatabaseField
    private int itemType;
    @DatabaseField
    private String issueCode;
    @DatabaseField
    private String timeStamp;
    /**
     * Holds a Status value as its int, such as 1 for MustAddToServer; use getStatus and setStatus
     * rather than raw numbers.
     */
    @DatabaseField
    private int status;
    @DatabaseField
    private String shelfName;

    /**
     * Only set through setOldShelfName; the constructor leaves it null.
     */
    @DatabaseField
    private String oldShelfName;


    public CustomShelfInfo() {
    }

    /**
     * shelfName is trimmed, so it must not be null; for example " Comics " is stored as "Comics".
     * setShelfName stores its argument without trimming.
     */
    public CustomShelfInfo(int itemType, String issueCode, String timeStamp, Status status, String shelfName) {
        this.itemType = itemType;
        this.issueCode = issueCode;
        this.timeStamp = timeStamp;
        this.status = status.getValue();
        this.shelfName = shelfName.trim();
        this.id = getId();
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int id) {
        this.itemType = id;
    }

    public String getIssueCode() {
        return issueCode;
    }

    public void setIssueCode(String issueCode) {
        this.issueCode = issueCode;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Maps the stored int back to a Status. Any value outside 0 to 2, such as 7, reads as Normal.
     */
    public Status getStatus() {
        if (status == Status.MustAddToServer.getValue()) {
            return Status.MustAddToServer;
        } else if (status == Status.MustDeleteToServer.getValue()) {
            return Status.MustDeleteToServer;
        } else if (status == Status.Normal.getValue()) {
            return Status.Normal;
        }
        return Status.Normal;
    }

    public void setStatus(Status status) {
        this.status = status.getValue();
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * prepareShelfItem is called on the database for this issue code and shelf name before the
     * write. Returns true when createOrUpdate reports a created or updated row, and false if it
     * reports neither or throws; the exception is only printed.
     */
    public boolean createOrUpdateToDatabase(Context context, String key) {
        ShelfDatabase shelfDatabase = ShelfDatabase.getInstance(context, key);
        shelfDatabase.prepareShelfItem(getIssueCode(), getShelfName());
        try {
            Dao.CreateOrUpdateStatus status = shelfDatabase.getHelper().getCustomShelfDao().createOrUpdate(this);
            if (status.isCreated() || status.isUpdated()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes by this object's id and returns true only when exactly one row was removed. Zero
     * rows or an exception gives false.
     */
    public boolean deleteFromDatabase(Context context, String key) {
        ShelfDatabase shelfDatabase = ShelfDatabase.getInstance(context, key);
        try {
            int i = shelfDatabase.getHelper().getCustomShelfDao().delete(this);
            return i == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int compareTo(CustomShelfInfo another) {
        return 0;
    }

    /**
     * The numbers are the values persisted in the status column, so changing them alters how
     * stored rows are read.
     */
    public enum Status {
        Normal(0), MustAddToServer(1), MustDeleteToServer(2);

        private int mValue;

        Status(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
