package melnevex.lib.ookbeeme.service.libraryapi.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListLibraryIssueTest {

    private static String issue(String code, int kind, String magazine, String author) {
        return "{\"code\":\"" + code + "\",\"kind\":" + kind + ",\"magazineCode\":\"" + magazine + "\",\"author\":\"" + author
                + "\",\"magazineName\":\"Mag " + magazine + "\",\"title\":\"T" + code + "\",\"smallTitle\":\"No. " + code + "\",\"coverImageUrl\":\"http://c/" + code + "\",\"unknown\":0}";
    }

    @Test
    public void libraryIssuesGroupByMagazineInTheOrderMagazinesFirstAppear() throws Exception {
        String json = "{\"data\":{\"items\":[" + issue("1", 0, "WK", "a") + "," + issue("2", 2, "DAILY", "a") + ","
                + issue("3", 0, "WK", "a") + "," + issue("4", 1, "BOOKS", "Ann") + "," + issue("5", 1, "BOOKS", "Ann") + "]}}";
        LibraryCore core = new ObjectMapper().readValue(json, LibraryCore.class);
        core.getData().makeGroupMagazine();

        Map<String, List<LibraryIssueInfo>> groups = core.cloneObject().getData().getMagazines();
        assertEquals("[WK, DAILY, Ann]", new ArrayList<String>(groups.keySet()).toString());
        assertEquals("3", groups.get("WK").get(1).getIssueCode());
        assertEquals(2, groups.get("Ann").size());
        assertEquals("T1 | No. 1", groups.get("WK").get(0).getDisplayTitleReader());
    }

    @Test
    public void issueFileFormRoundTrips() throws Exception {
        LibraryIssueInfo info = new ObjectMapper().readValue(issue("7", 1, "M", "Ann"), LibraryIssueInfo.class);
        LibraryIssueInfo back = new LibraryIssueInfo(new JSONObject(info.parseToJSONObject().toString()));
        assertEquals("7", back.getCode());
        assertEquals("http://c/7", back.getCoverUrl());
        assertEquals(1, back.getMagazineIssueType());
        assertEquals("Ann", back.getMagazineCode());
    }
}
