/*
 * Checks how the usage-storage row types turn library data into the text, cover path, code, pin
 * key and issue type shown for an item. The library helper parses one JSON record into
 * GetMagazineLibraryInfo with a chosen code and item type. Each test sends that record down a
 * different route: straight into UsageItemUserLibraryInfo, through parseToJson into a stored
 * MagazineIssueInfo, or into an ObAudioUserData saved with the Robolectric application. Every pin
 * key is expected to be "key_user_storage_prefix_pin" followed by the item's code or id.
 */
package melnevex.lib.v3.data.adapter.usagestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

@RunWith(RobolectricTestRunner.class)
public class UsageItemsTest {

    private static UserLibraryInfo library(String code, String type) throws Exception {
        // All records share displayName "Saga", headCode "SG", defaultFormat "epub" and author
        // "Ann"; only code and itemType vary, and the cover URL ends with the code so each test
        // can tell its item apart.
        return new UserLibraryInfo(new ObjectMapper().readValue("{\"code\":\"" + code + "\",\"itemType\":\"" + type
                + "\",\"name\":\"Vol 1\",\"displayName\":\"Saga\",\"headCode\":\"SG\",\"defaultFormat\":\"epub\","
                + "\"coverUrl\":\"http://c/" + code + "\",\"author\":\"Ann\"}", GetMagazineLibraryInfo.class));
    }

    @Test
    public void libraryRowShowsItsIssueAndIsKeyedByItsCode() throws Exception {
        UsageItemUserLibraryInfo item = new UsageItemUserLibraryInfo(library("E1", "Book"));
        assertEquals(UsageItemTarget.TYPE_USAGE_BOOK_ITEM, item.getItemType());
        // The row text must come from displayName "Saga", not from name "Vol 1".
        assertEquals("Saga", item.getText());
        assertEquals("http://c/E1", item.getPathPic());
        assertEquals("key_user_storage_prefix_pinE1", item.getPinKeyCode());
        MagazineIssueInfo issue = item.getIssueInfo();
        assertTrue(issue.isEpubFormat());
        assertEquals("SG", issue.getMagazineCode());
        assertEquals(1, issue.getMagazineIssueType());
        // Only itemType changes here, from Book to Audio, and that alone must switch the row to
        // the audio book type.
        assertEquals(UsageItemTarget.TYPE_USAGE_AUDIO_BOOK_ITEM, new UsageItemUserLibraryInfo(library("42", "Audio")).getItemType());
    }

    @Test
    public void storedIssueFileGivesTheRowItsNameAndCover() throws Exception {
        // The JSON from parseToJson is rebuilt from its string form, so the MagazineIssueInfo
        // reads it the way it would read a stored file, not from the same object.
        JSONObject stored = library("M1", "Magazine").parseToJson();
        UsageItem item = new UsageItem(new MagazineIssueInfo(new JSONObject(stored.toString())));
        item.setBookType(0);
        assertEquals("Saga", item.getText());
        assertEquals("Ann", item.getIssueInfo().getAuthor());
        assertEquals("http://c/M1", item.getPathPic());
        assertEquals("M1", item.getCode());
        assertEquals("key_user_storage_prefix_pinM1", item.getPinKeyCode());
        assertEquals(0, item.getMagazineIssueType());

        stored.remove("CoverUrl");
        stored.put("CoverPath", "/sd/cover.jpg");
        assertEquals("enfile:///sd/cover.jpg", new UsageItem(new MagazineIssueInfo(stored)).getPathPic());
    }

    @Test
    public void meRowPrefersTheLibraryIssue() throws Exception {
        LibraryIssueInfo library = new LibraryIssueInfo(new JSONObject("{\"code\":\"L1\",\"title\":\"T\",\"smallTitle\":\"S\",\"kind\":0,"
                + "\"magazineCode\":\"WK\",\"magazineName\":\"Weekly\",\"permissionLevel\":1,\"coverImageUri\":\"http://c/L1\"}"));
        MagazineIssueInfo issue = new MagazineIssueInfo("I1");
        issue.setMagazineName("Other");
        // The library issue wins for text, cover and code, so "Weekly" is shown rather than the
        // issue's "Other"; with a null library issue the row falls back to the issue's own
        // magazine name.
        MeUsageItem item = new MeUsageItem(library, issue);
        assertEquals("Weekly", item.getText());
        assertEquals("http://c/L1", item.getPathPic());
        assertEquals("L1", item.getCode());
        assertEquals("Other", new MeUsageItem(null, issue).getText());
    }

    @Test
    public void audioBookRowShowsItsTitleAndBookId() throws Exception {
        // Creates data for user "101" and the library record coded "42". After save, find(101, 42,
        // ...) must return the stored title and book id, while find for book 7, which was never
        // saved, still returns data carrying book id 7.
        ObAudioUserData data = ObAudioUserData.findOrCreate("101", library("42", "Audio").getAudioRetrieveLibraryInfo(),
                RuntimeEnvironment.getApplication());
        data.save(RuntimeEnvironment.getApplication());
        UsageItemAudioBookInfoAdapter item = new UsageItemAudioBookInfoAdapter(data);
        assertEquals("Saga", item.getText());
        assertEquals("http://c/42", item.getPathPic());
        assertEquals("42", item.getCode());
        assertEquals("key_user_storage_prefix_pin" + data.getId(), item.getPinKeyCode());
        // Audio book rows must report issue type 3, where the book row above reports 1 and the
        // stored magazine row reports 0.
        assertEquals(3, item.getMagazineIssueType());
        ObAudioUserData stored = ObAudioUserData.find(101, 42, RuntimeEnvironment.getApplication(), false);
        assertEquals("Saga", stored.getAudioRetrieveLibraryInfo().getTitle());
        assertEquals(42, stored.getAudioRetrieveLibraryInfo().getAudioBookId());
        assertEquals(7, ObAudioUserData.find(101, 7, RuntimeEnvironment.getApplication()).getAudioRetrieveLibraryInfo().getAudioBookId());
    }
}
