/*
 * getInstance wraps the library database manager for the given key and makes a new wrapper on each
 * call; getHelper gives access to its DAOs.
 */
package melnevex.lib.ookbeeme.database;

import android.content.Context;

import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.CustomShelfInfo;

/** The custom-shelf table (CustomShelfInfo) of an account's library database. */
public class ShelfDatabase {
    private final OrmUserLibraryDatabaseManager manager;

    private ShelfDatabase(OrmUserLibraryDatabaseManager manager) {
        this.manager = manager;
    }

    public static ShelfDatabase getInstance(Context context, String key) {
        return new ShelfDatabase(OrmUserLibraryDatabaseManager.getInstance(context, key));
    }

    public OrmUserLibraryDatabaseManager.DatabaseHelper getHelper() {
        return manager.getHelper();
    }

    /** Removes the rows that already tie the issue to the shelf, so the row written next is the only one. */
    public void prepareShelfItem(String issueCode, String shelfName) {
        try {
            // Selects every row carrying both the issue code and the shelf name, then deletes that
            // list; with no match nothing is removed. Failures are printed and swallowed, so the
            // caller carries on without knowing whether rows were removed.
            getHelper().getCustomShelfDao().delete(getHelper().getCustomShelfDao().queryBuilder().where()
                    .eq(CustomShelfInfo.ISSUE_CODE, issueCode).and().eq(CustomShelfInfo.SHELF_NAME, shelfName).query());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
