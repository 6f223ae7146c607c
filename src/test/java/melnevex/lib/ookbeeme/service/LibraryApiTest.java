/*
 * Tests LibraryApi against the backend's per-user libraries: listing, syncing removals and
 * restores, adding items, and error statuses. backend.library(id) shows the server side as a map
 * from item code to its removed flag. A true value there pairs with a listing entry that
 * libraryCodes marks with "-".
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melnevex.lib.ookbeeme.service.libraryapi.LibraryApi;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.SyncLibraryRequestIncludeAudioInfo;

import org.junit.Test;

public class LibraryApiTest extends ServiceTestCase {

    private final LibraryApi library = ServiceManager.getInstance().getLibraryApi();

    /**
     * Each code gets a trailing "-" when the item is removed, so one list comparison checks
     * membership, removal and the order the service returns.
     */
    private List<String> libraryCodes(String userId) throws Exception {
        List<String> codes = new ArrayList<String>();
        for (GetMagazineLibraryInfo info : call(library.requestGetAllLibrary(userId, "app", "en")).getData().getList()) {
            codes.add(info.getCode() + (info.isRemove() ? "-" : ""));
        }
        return codes;
    }

    @Test
    public void libraryListsTheSignedInUsersItemsOnly() throws Exception {
        SpiceTestSupport.signIn("alice@example.com", "alice-pass");
        // User 101 owns five items, B1004 among them marked removed; user 102 owns two.
        assertEquals(Arrays.asList("B1001", "M2001", "N3001", "4001", "B1004-"), libraryCodes("101"));
        SpiceTestSupport.signIn("bob@example.com", "bob-pass");
        assertEquals(Arrays.asList("B1002", "4002"), libraryCodes("102"));
    }

    @Test
    public void syncRemovesAndRestoresItemsOnTheServer() throws Exception {
        SpiceTestSupport.signIn("alice@example.com", "alice-pass");
        // Each entry gives code, removed flag, a date string and type: B1001 with true removes it,
        // B1004 with false restores it.
        call(library.requestSyncLibrary("t", "101", Arrays.asList(
                new SyncLibraryRequestIncludeAudioInfo("B1001", true, "2015-07-01", "Book"),
                new SyncLibraryRequestIncludeAudioInfo("B1004", false, "2015-07-01", "Book"))));
        // The map value is the removed flag, so true and false confirm both changes on the server.
        assertTrue(backend.library(101).get("B1001"));
        assertFalse(backend.library(101).get("B1004"));
        // The removed item is still listed, now with its "-" mark.
        assertTrue(libraryCodes("101").contains("B1001-"));
    }

    @Test
    public void addGivesFreeItemsButNotPaidOnes() throws Exception {
        SpiceTestSupport.signIn("bob@example.com", "bob-pass");
        // Free B1003 is added, but paid B1001 is refused, so only B1003 joins 102's list, at the
        // end.
        assertTrue(call(library.addAudioToLibrary(102, "B1003", 2)).getData().isSuccess());
        assertFalse(call(library.addAudioToLibrary(102, "B1001", 2)).getData().isSuccess());
        assertEquals(Arrays.asList("B1002", "4002", "B1003"), libraryCodes("102"));
    }

    @Test
    public void errorAnswersReachTheFailureMethod() throws Exception {
        SpiceTestSupport.signIn("bob@example.com", "bob-pass");
        // Signed in as 102, asking for 101's library gives 403, and syncing an item 102 doesn't
        // own gives 404. After sign-out, the request gives 401.
        assertStatus(403, library.requestGetAllLibrary("101", "app", "en"));
        assertStatus(404, library.requestSyncLibrary("t", "102",
                Arrays.asList(new SyncLibraryRequestIncludeAudioInfo("B1001", true, "", "Book"))));
        SpiceTestSupport.signOut();
        assertStatus(401, library.requestGetAllLibrary("0", "app", "en"));
    }
}
