/*
 * Checks that a LibraryIssueInfo read by Jackson from server JSON survives a round trip through
 * parseToJSONObject and the JSONObject constructor. The second case uses an issue with only code,
 * kind, magazineCode and smallTitle.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import static org.junit.Assert.assertEquals;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListLibraryIssueTest {

    /**
     * Every text field is built from the code or magazine argument, so the assertions can predict
     * them. The trailing unknown field checks that reading tolerates fields the model lacks.
     */
    private static String issue(String code, int kind, String magazine, String author) {
        return "{\"code\":\"" + code + "\",\"kind\":" + kind + ",\"magazineCode\":\"" + magazine + "\",\"author\":\"" + author
                + "\",\"magazineName\":\"Mag " + magazine + "\",\"title\":\"T" + code + "\",\"smallTitle\":\"No. " + code + "\",\"coverImageUrl\":\"http://c/" + code + "\",\"unknown\":0}";
    }

    @Test
    public void issueFileFormRoundTrips() throws Exception {
        LibraryIssueInfo info = new ObjectMapper().readValue(issue("7", 1, "M", "Ann"), LibraryIssueInfo.class);
        LibraryIssueInfo back = new LibraryIssueInfo(new JSONObject(info.parseToJSONObject().toString()));
        assertEquals("7", back.getCode());
        assertEquals("http://c/7", back.getCoverUrl());
        assertEquals(1, back.getMagazineIssueType());
        // After the round trip, getMagazineCode returns the author that was read in.
        assertEquals("Ann", back.getMagazineCode());

        LibraryIssueInfo untitled = new ObjectMapper().readValue("{\"code\":\"8\",\"kind\":0,\"magazineCode\":\"GM\",\"smallTitle\":\"June\"}",
                LibraryIssueInfo.class);
        back = new LibraryIssueInfo(new JSONObject(untitled.parseToJSONObject().toString()));
        // With no title and no author, the name comes from smallTitle and getMagazineCode returns
        // magazineCode.
        assertEquals("June", back.getName());
        assertEquals("GM", back.getMagazineCode());
    }
}
