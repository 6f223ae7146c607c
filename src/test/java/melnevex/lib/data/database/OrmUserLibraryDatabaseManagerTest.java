/*
 * Exercises OrmUserLibraryDatabaseManager, the per-user store of library rows and custom-shelf
 * rows, on the Robolectric application context. server() parses JSON shaped like the service's
 * into GetMagazineLibraryInfo and wraps it in UserLibraryInfo. Those rows are written either one
 * at a time with saveToDatabase or in bulk with updateUserLibraryInfosFromServer. The tests check
 * what a server refresh overwrites and what it keeps, restoring removed rows, grouping by magazine
 * and book series, and the unsynced change records that shelf edits leave until a server list
 * replaces them.
 */
package melnevex.lib.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.LibraryUtils;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.ui.callback.RestoreListener;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryGroupItemInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserMatchingLibraryInfo;

@RunWith(RobolectricTestRunner.class)
public class OrmUserLibraryDatabaseManagerTest {
    /**
     * The user as a string; the read-back test also calls getInstance with the int 101 and expects
     * to reach the same rows.
     */
    private static final String USER = "101";
    private Context context;
    private OrmUserLibraryDatabaseManager db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = OrmUserLibraryDatabaseManager.getInstance(context, USER);
    }

    /** A library row as the library service sends it. */
    static UserLibraryInfo server(String code, String type, String head, String series, int revision) throws Exception {
        // A null head or series is left out of the JSON rather than sent as null; a series fills
        // both bookSeriesCode and bookSeriesName. The name is "No. " plus the code and the
        // displayName is always "Weekly".
        String json = "{\"code\":\"" + code + "\",\"itemType\":\"" + type + "\",\"name\":\"No. " + code + "\",\"displayName\":\"Weekly\","
                + (head == null ? "" : "\"headCode\":\"" + head + "\",") + (series == null ? "" : "\"bookSeriesCode\":\"" + series
                + "\",\"bookSeriesName\":\"" + series + "\",") + "\"contentRevision\":" + revision + ",\"defaultFormat\":\"epub\","
                + "\"purchaseDate\":\"2015-01-02T03:04:05Z\",\"isRemove\":false,\"extra\":1}";
        return new UserLibraryInfo(new ObjectMapper().readValue(json, GetMagazineLibraryInfo.class));
    }

    @Test
    public void libraryRowSavedAndReadBack() throws Exception {
        assertTrue(server("M1", "Magazine", "WK", null, 3).saveToDatabase(context, USER));

        List<UserLibraryInfo> rows = OrmUserLibraryDatabaseManager.getInstance(context, 101).getAllUserLibraryInfoItems(false, USER);
        assertEquals(1, rows.size());
        UserLibraryInfo row = rows.get(0);
        assertEquals("M1", row.getIssueCode());
        assertEquals("WK", row.getMagazineCode());
        // An itemType of "Magazine" comes back as issue type 0.
        assertEquals(0, row.getMagazineIssueType());
        // The reader title joins displayName and name with " | ": "Weekly" and "No. M1" give
        // "Weekly | No. M1".
        assertEquals("Weekly | No. M1", row.getDisplayTitleReader());
        // isEpubFormat is true because the JSON's defaultFormat is "epub".
        assertTrue(row.isEpubFormat());
        assertEquals(3, row.getContentRevision());
        // purchaseDate becomes the added-to-library time, and the trailing Z makes it read as UTC
        // milliseconds.
        assertEquals(1420167845000L, row.getIssueAddedToLibraryDate().getTime());
        assertFalse(row.isReaded());
    }

    @Test
    public void serverUpdateKeepsWhatOnlyThisDeviceKnows() throws Exception {
        db.updateUserLibraryInfosFromServer(Arrays.asList(server("B1", "Book", null, null, 1), server("B2", "Book", null, null, 1)));
        // After a first server load, the old revision equals the server's revision 1.
        assertEquals(1, db.getUserLibraryInfoByIssueCode("B1").getOldContentRevision());
        db.updateReadedUserLibraryInfo("B1", "2016-05-05T00:00:00Z");
        UserLibraryInfo removed = db.getUserLibraryInfoByIssueCode("B2");
        // The removal is made on the device and flagged as still to be sent to the server.
        removed.setRemove(true);
        removed.setMustUpdateToServer(true);
        removed.saveToDatabase(context, USER);

        // The second server list raises B1 to revision 2 and still reports B2 as present.
        db.updateUserLibraryInfosFromServer(Arrays.asList(server("B1", "Book", null, null, 2), server("B2", "Book", null, null, 1)));

        UserLibraryInfo b1 = db.getUserLibraryInfoByIssueCode("B1");
        // The read date set on the device survives the refresh.
        assertEquals("2016-05-05T00:00:00Z", b1.getRecentReadDate());
        // The refresh moves contentRevision to 2 but not oldContentRevision, so the two now
        // differ.
        assertNotEquals(b1.getContentRevision(), b1.getOldContentRevision());
        // The server's isRemove false does not undo a removal that is still waiting to be sent.
        assertTrue(db.getUserLibraryInfoByIssueCode("B2").isRemove());
        assertEquals(1, db.getAllUnsyncUserLibraryInfos().size());
        assertEquals(1, db.getReadedUserLibraryInfoItems(USER).size());
        // With true the listing includes removed rows, and B2 is the first of them.
        assertEquals("B2", db.getAllUserLibraryInfoItems(true, USER).get(0).getIssueCode());
    }

    @Test
    public void restoreBringsOnlyRemovedRowsBack() throws Exception {
        UserLibraryInfo info = server("B1", "Book", null, null, 1);
        info.setRemove(true);
        info.saveToDatabase(context, USER);
        final String[] calls = {""};
        RestoreListener listener = new RestoreListener() {
            public void onRestored() {
                calls[0] += "R";
            }

            public void onSkipped() {
                calls[0] += "S";
            }
        };
        // A row marked removed does not count as available.
        assertFalse(db.isAvailableOnLibrary("B1", false));
        // The first call finds B1 removed and calls onRestored; the second finds it present and
        // calls onSkipped, so the record is "RS".
        db.restoreIfRemove("B1", listener);
        db.restoreIfRemove("B1", listener);
        assertEquals("RS", calls[0]);
        assertTrue(db.isAvailableOnLibrary("B1", false));
        // The restore leaves the row flagged for sending, so one unsynced row remains.
        assertEquals(1, db.getAllUnsyncUserLibraryInfos().size());
    }

    @Test
    public void magazinesGroupByCodeAndCollapseToOneRow() throws Exception {
        // M1 and M2 share headCode WK, B1 and B2 share series S, and B3 has neither: five rows in
        // two groups plus one loose book.
        db.updateUserLibraryInfosFromServer(Arrays.asList(server("M1", "Magazine", "WK", null, 1),
                server("M2", "Magazine", "WK", null, 1), server("B1", "Book", null, "S", 1), server("B2", "Book", null, "S", 1),
                server("B3", "Book", null, null, 1)));
        db.updateReadedUserLibraryInfo("M2", "2016-05-05T00:00:00Z");

        Map<String, UserLibraryGroupItemInfo> groups = db.getGroupUserLibraryInfos(Arrays.asList("WK", "S"), USER, false);
        assertEquals(2, groups.get("WK").getIssuesCount());
        assertEquals(2, groups.get("S").getIssuesCount());
        // Passing true counts only one of WK's two issues; M2 is the one marked read above.
        assertEquals(1, db.getGroupUserLibraryInfos(Collections.singletonList("WK"), USER, true).get("WK").getIssuesCount());
        // Collapsing leaves one row for WK, one for S and one for B3: 3.
        assertEquals(3, LibraryUtils.collapseGroupedItems(db.getAllUserLibraryInfoItems(false, USER)).size());
    }

    @Test
    public void customShelvesKeepTheirChangesUntilTheServerListReplacesThem() throws Exception {
        UserLibraryInfo book = server("B1", "Book", null, null, 1);
        db.addShelf("Favourites");
        db.copyCustomShelfBook(book, "Favourites");
        db.copyCustomShelfBook(book, "Favourites");
        // Copying the same book twice into one shelf leaves two records under that shelf name with
        // status MustDeleteToServer.
        assertEquals(2, db.getMatchingLibraryInfos("Favourites", UserMatchingLibraryInfo.Status.MustDeleteToServer).size());

        db.renameShelf("Favourites", "Best");
        // After the rename, the old name has no such records, and the lookup answers null rather
        // than an empty list.
        assertNull(db.getMatchingLibraryInfos("Favourites", UserMatchingLibraryInfo.Status.MustDeleteToServer));
        // The rename is recorded with its old shelf name among the unrenamed records.
        assertEquals("Favourites", db.getUnRenameMatchingLibraryInfos().get(0).getOldShelfName());

        db.moveCustomShelfBook("B1", "Book", "Best", "Later");
        // Moving B1 to Later and then deleting Best leaves one shelf row, on Later, and three
        // change records waiting to be synced.
        db.deleteShelf("Best");
        assertEquals(1, db.getUserLibraryMatchingInfos().size());
        assertEquals("Later", db.getUserLibraryMatchingInfos().get(0).getShelfName());
        assertEquals(3, db.getAllUnsyncMatchingLibraryInfos().size());

        // An empty server list replaces the local shelf state and leaves no unsynced shelf
        // changes.
        db.updateMatchingLibraryInfosFromServer(Collections.<UserMatchingLibraryInfo>emptyList());
        assertTrue(db.getAllUnsyncMatchingLibraryInfos().isEmpty());
    }
}
