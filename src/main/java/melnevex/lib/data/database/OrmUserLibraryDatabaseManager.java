/*
 * Keeps one SQLite database per account, named "userlibrary_<key>.db", and hands out one manager
 * per key. Library rows are keyed by issue code; server lists are merged into them, and local
 * edits are flagged mustUpdateToServer. Custom-shelf changes don't delete rows: adds, deletes and
 * renames set a pending status or an oldShelfName, which the queries read, until the server's list
 * replaces every row. Every SQLException is thrown again as an unchecked IllegalStateException.
 */
package melnevex.lib.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.Dimens;
import melnevex.lib.ookbeeme.service.libraryapi.model.CustomShelfInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueStatus;
import melnevex.lib.ui.callback.RestoreListener;
import melnevex.lib.ui.download.Downloadable;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryGroupItemInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserMatchingLibraryInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserMatchingLibraryInfo.Status;

/**
 * The library database of one account (key = the account's user key): its library rows, its custom-shelf
 * rows and the saved download queue.
 */
public class OrmUserLibraryDatabaseManager {
    /**
     * Managers cached by the text of their key; getInstance guards it with the class lock.
     */
    private static final Map<String, OrmUserLibraryDatabaseManager> instances = new HashMap<String, OrmUserLibraryDatabaseManager>();
    private final Context context;
    private final DatabaseHelper helper;

    private OrmUserLibraryDatabaseManager(Context context, String key) {
        this.context = context;
        this.helper = new DatabaseHelper(context, "userlibrary_" + key + ".db");
    }

    /** A numeric user id and its text form open the same database. */
    public static synchronized OrmUserLibraryDatabaseManager getInstance(Context context, Object key) {
        Context app = context.getApplicationContext();
        // String.valueOf makes 42 and "42" the same key.
        String name = String.valueOf(key);
        OrmUserLibraryDatabaseManager manager = instances.get(name);
        // A cached manager built with a different application context is replaced by a new one.
        if (manager == null || manager.context != app) {
            manager = new OrmUserLibraryDatabaseManager(app, name);
            instances.put(name, manager);
        }
        return manager;
    }

    public DatabaseHelper getHelper() {
        return helper;
    }

    private Dao<UserLibraryInfo, String> libraries() throws SQLException {
        return helper.getUserLibraryInfoDao();
    }

    private Dao<UserMatchingLibraryInfo, Integer> matchings() throws SQLException {
        return helper.getUserMatchingLibraryInfoDao();
    }

    // ---- library rows

    /** The rows whose remove flag equals isRemove: false gives the library, true the removed rows. */
    public List<UserLibraryInfo> getAllUserLibraryInfoItems(boolean isRemove, String userId) {
        try {
            // Matches on the flag alone and returns every matching row in this account's database.
            return libraries().queryForEq("isRemove", isRemove);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reading list: rows read at least once, most recent first. */
    public List<UserLibraryInfo> getReadedUserLibraryInfoItems(String userId) {
        try {
            QueryBuilder<UserLibraryInfo, String> query = libraries().queryBuilder();
            // Rows that still hold UserLibraryInfo.dummyTimeStamp count as never read and are left
            // out.
            query.where().eq("isRemove", false).and().ne("recentReadDate", UserLibraryInfo.dummyTimeStamp);
            // false means descending order.
            return query.orderBy("recentReadDate", false).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<UserLibraryInfo> getAllUnsyncUserLibraryInfos() {
        try {
            return libraries().queryForEq("mustUpdateToServer", true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public UserLibraryInfo getUserLibraryInfoByIssueCode(String issueCode) {
        try {
            return libraries().queryForId(issueCode);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isAvailableOnLibrary(String issueCode, boolean includeRemoved) {
        UserLibraryInfo info = getUserLibraryInfoByIssueCode(issueCode);
        return info != null && (includeRemoved || !info.isRemove());
    }

    /**
     * Stores the server's rows. What only this device knows stays: read date, download state, the revision
     * last downloaded (so a newer server revision shows), and rows with changes not yet sent are not touched.
     */
    public void updateUserLibraryInfosFromServer(List<UserLibraryInfo> infos) {
        List<String> unsynced = new ArrayList<String>();
        // The codes of rows with local changes are collected first, so the loop can skip them
        // while it writes.
        for (UserLibraryInfo info : getAllUnsyncUserLibraryInfos()) {
            unsynced.add(info.getIssueCode());
        }
        try {
            for (UserLibraryInfo info : infos) {
                UserLibraryInfo local = libraries().queryForId(info.getIssueCode());
                if (local == null) {
                    // A new row's old revision starts equal to its current revision, so the row
                    // does not look as if it has a newer revision.
                    info.setOldContentRevision(info.getContentRevision());
                } else if (unsynced.contains(local.getIssueCode())) {
                    // The server's row is dropped this time and the local edit is kept.
                    continue;
                } else {
                    // E.g. a local old revision of 3 with a server revision of 4 keeps 3, so the
                    // row stays one revision behind the server.
                    info.setOldContentRevision(local.getOldContentRevision());
                    info.setComplete(local.isComplete());
                    // The server's read date is used only when the server says the row has been
                    // read; otherwise the local date is kept.
                    if (!info.isReaded()) {
                        info.setRecentReadDate(local.getRecentReadDate());
                    }
                    info.setDownloadQueueStatus(local.getDownloadQueueStatus());
                    info.setDownloadQueueProgress(local.getDownloadQueueProgress());
                    info.setDownloadQueueTimeStamp(local.getDownloadQueueTimeStamp());
                }
                // Rows missing from the server's list are not deleted here.
                libraries().createOrUpdate(info);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void updateReadedUserLibraryInfo(String issueCode, String timestamp) {
        try {
            UserLibraryInfo info = libraries().queryForId(issueCode);
            // An unknown issue code changes nothing.
            if (info != null) {
                info.setRecentReadDate(timestamp);
                libraries().update(info);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Brings a removed row back into the library (to be sent to the server). */
    public void restoreIfRemove(String issueCode, RestoreListener listener) {
        UserLibraryInfo info = getUserLibraryInfoByIssueCode(issueCode);
        // listener must not be null. onRestored runs after the row is written; onSkipped runs when
        // the row is missing or already in the library.
        if (info != null && info.isRemove()) {
            info.setRemove(false);
            info.setMustUpdateToServer(true);
            info.setTimestamp(Dimens.getTimestamp());
            try {
                libraries().update(info);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            listener.onRestored();
        } else {
            listener.onSkipped();
        }
    }

    /** The rows (not removed) of the named groups, by group name; with onlyReaded, only rows read. */
    public Map<String, UserLibraryGroupItemInfo> getGroupUserLibraryInfos(List<String> groupNames, String userId, boolean onlyReaded) {
        Map<String, UserLibraryGroupItemInfo> groups = new HashMap<String, UserLibraryGroupItemInfo>();
        for (UserLibraryInfo info : getAllUserLibraryInfoItems(false, userId)) {
            String name = info.getGroupName();
            // A name in groupNames that has no matching row gets no entry in the map.
            if (groupNames.contains(name) && (!onlyReaded || info.isReaded())) {
                if (!groups.containsKey(name)) {
                    groups.put(name, new UserLibraryGroupItemInfo(name));
                }
                groups.get(name).getUserLibraryInfos().add(info);
            }
        }
        return groups;
    }

    // ---- saved download queue

    public List<UserLibraryInfo> getCacheDownloadQueue() {
        try {
            // Oldest timestamp first, which is the order saveListCacheDownloadQueue writes; rows
            // with status None are not part of the queue.
            return libraries().queryBuilder().orderBy("downloadQueueTimeStamp", true)
                    .where().ne("downloadQueueStatus", DownloadQueueStatus.None.getValue()).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void clearAllDownloadQueue() {
        try {
            // Resets only the status column on every row; progress and timestamp stay as they
            // were.
            libraries().updateBuilder().updateColumnValue("downloadQueueStatus", DownloadQueueStatus.None.getValue()).update();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Marks the items' library rows with the status, their progress and their order in the list. */
    public void saveListCacheDownloadQueue(List<? extends Downloadable> items, DownloadQueueStatus status) {
        // Each saved item gets the next number after the current time: three items saved at 1000
        // get 1000, 1001 and 1002, so the queue reads back in list order. Items with no library
        // row are skipped and use no number. Each row is written on its own, so a failure part way
        // keeps the rows written before it.
        long order = System.currentTimeMillis();
        for (Downloadable item : items) {
            UserLibraryInfo info = getUserLibraryInfoByIssueCode(item.getIssue().getIssueCode());
            if (info != null) {
                info.setDownloadQueueStatus(status);
                info.setDownloadQueueProgress(item.getIssue().getCurrentContentPercent());
                info.setDownloadQueueTimeStamp(String.valueOf(order++));
                try {
                    libraries().update(info);
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    // ---- custom shelves

    /** Every shelf row except those waiting to be deleted on the server. */
    public List<UserMatchingLibraryInfo> getUserLibraryMatchingInfos() {
        try {
            // Rows marked MustDeleteToServer are left out, so a deleted shelf or book no longer
            // shows.
            return matchings().queryBuilder().where().ne("status", Status.MustDeleteToServer.getValue()).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of the shelf whose status is not excludedStatus; null when there are none. */
    public List<UserMatchingLibraryInfo> getMatchingLibraryInfos(String shelfName, Status excludedStatus) {
        try {
            List<UserMatchingLibraryInfo> infos = matchings().queryBuilder().where().eq("shelfName", shelfName)
                    .and().ne("status", excludedStatus.getValue()).query();
            // Callers check for null rather than for an empty list.
            return infos.isEmpty() ? null : infos;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<UserMatchingLibraryInfo> getAllUnsyncMatchingLibraryInfos() {
        try {
            // Any status other than Normal is a change the server has not received yet.
            return matchings().queryBuilder().where().ne("status", Status.Normal.getValue()).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<UserMatchingLibraryInfo> getUnRenameMatchingLibraryInfos() {
        try {
            // A non-null oldShelfName marks a rename that has not been sent yet.
            return matchings().queryBuilder().where().isNotNull("oldShelfName").query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's list replaces every local shelf row. */
    public void updateMatchingLibraryInfosFromServer(List<UserMatchingLibraryInfo> infos) {
        try {
            // All rows are deleted first, then each server row is created on its own, so pending
            // local changes are lost, and a failure part way leaves only the rows created so far.
            matchings().deleteBuilder().delete();
            for (UserMatchingLibraryInfo info : infos) {
                matchings().create(info);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addShelf(String shelfName) {
        // A row with a null issue code and item type stands for the shelf itself, so an empty
        // shelf still exists.
        addToShelf(null, null, shelfName);
    }

    public void deleteShelf(String shelfName) {
        // Marks every live row of the shelf, including the shelf's own row, as MustDeleteToServer;
        // a shelf with no rows changes nothing, because setStatus ignores null.
        setStatus(getMatchingLibraryInfos(shelfName, Status.MustDeleteToServer), Status.MustDeleteToServer);
    }

    public void renameShelf(String src, String dst) {
        List<UserMatchingLibraryInfo> infos = getMatchingLibraryInfos(src, Status.MustDeleteToServer);
        for (int i = 0; infos != null && i < infos.size(); i++) {
            UserMatchingLibraryInfo info = infos.get(i);
            // Keeps the first name: renaming A to B and then B to C leaves oldShelfName A and
            // shelfName C.
            if (info.getOldShelfName() == null) {
                info.setOldShelfName(src);
            }
            info.setShelfName(dst);
            update(info);
        }
    }

    public void removeCustomShelfBook(String issueCode, String shelfName) {
        try {
            // The query also finds rows already marked for deletion and marks them again.
            setStatus(matchings().queryBuilder().where().eq("shelfName", shelfName).and().eq("issueCode", issueCode).query(),
                    Status.MustDeleteToServer);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void moveCustomShelfBook(String issueCode, String itemType, String from, String to) {
        // The book leaves the from shelf only by status; if it is already live on the to shelf,
        // addToShelf adds nothing.
        removeCustomShelfBook(issueCode, from);
        addToShelf(issueCode, itemType, to);
    }

    public void copyCustomShelfBook(UserLibraryInfo info, String shelfName) {
        addToShelf(info.getIssueCode(), info.getItemType(), shelfName);
    }

    private void addToShelf(String issueCode, String itemType, String shelfName) {
        // Rows marked for deletion are not counted, so a book that is removed and added back gets
        // a new MustAddToServer row next to the row marked for deletion.
        List<UserMatchingLibraryInfo> infos = getMatchingLibraryInfos(shelfName, Status.MustDeleteToServer);
        for (int i = 0; infos != null && i < infos.size(); i++) {
            String code = infos.get(i).getIssueCode();
            // Null issue codes match each other, so a shelf's own row is added only once.
            if (code == null ? issueCode == null : code.equals(issueCode)) {
                return;
            }
        }
        try {
            matchings().create(new UserMatchingLibraryInfo(issueCode, itemType, shelfName, Status.MustAddToServer));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setStatus(List<UserMatchingLibraryInfo> infos, Status status) {
        for (int i = 0; infos != null && i < infos.size(); i++) {
            infos.get(i).setStatus(status);
            update(infos.get(i));
        }
    }

    private void update(UserMatchingLibraryInfo info) {
        try {
            matchings().update(info);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class DatabaseHelper extends OrmLiteSqliteOpenHelper {
        DatabaseHelper(Context context, String name) {
            // Schema version 1 with no cursor factory; onUpgrade is empty, so the tables are made
            // only by onCreate, when the database file is first created.
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                TableUtils.createTable(connectionSource, UserLibraryInfo.class);
                TableUtils.createTable(connectionSource, UserMatchingLibraryInfo.class);
                TableUtils.createTable(connectionSource, CustomShelfInfo.class);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }

        public Dao<UserLibraryInfo, String> getUserLibraryInfoDao() throws SQLException {
            return getDao(UserLibraryInfo.class);
        }

        public Dao<UserMatchingLibraryInfo, Integer> getUserMatchingLibraryInfoDao() throws SQLException {
            return getDao(UserMatchingLibraryInfo.class);
        }

        public Dao<CustomShelfInfo, Integer> getCustomShelfDao() throws SQLException {
            return getDao(CustomShelfInfo.class);
        }
    }
}
