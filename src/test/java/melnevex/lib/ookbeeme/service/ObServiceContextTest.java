/*
 * Tests the shop calls of the ObServiceContext singleton against the backend's catalogue:
 * new-release widgets, paged sub-widgets, search, messages and notifications, and refusals. The
 * codes helper reduces a widget list to item codes, so ordering and paging are each checked with
 * one list comparison. Each request goes through ServiceTestCase.call, and its payload is read
 * with getResult or getData depending on the request.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SearchInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.lib.ookbeeme.services.message.MessageInfo;

import org.junit.Test;

public class ObServiceContextTest extends ServiceTestCase {

    private final ObServiceContext shop = ObServiceContext.getInstance();

    private static List<String> codes(List<WidgetInfo> widgets) {
        List<String> codes = new ArrayList<String>();
        for (WidgetInfo widget : widgets) {
            codes.add(widget.getItemCode());
        }
        return codes;
    }

    @Test
    public void newReleasesAreTheNewestItemsOfTheSectionAndPrice() throws Exception {
        // Paid new releases come as B1002, B1001, B1004, and free ones hold only B1003. The top
        // categories sit one level down, inside the first sub-widget.
        assertEquals(Arrays.asList("B1002", "B1001", "B1004"),
                codes(call(shop.requestNewreleaseBookPaid()).getResult().getSubListSubwidgets()));
        assertEquals(Arrays.asList("B1003"), codes(call(shop.requestNewreleaseBookFree()).getResult().getSubListSubwidgets()));
        assertEquals(Arrays.asList("fiction", "history"),
                codes(call(shop.requestCategoriesTop()).getResult().getSubListSubwidgets().get(0).getSubListSubwidgets()));
    }

    @Test
    public void subWidgetPagesHonourOffsetAndCount() throws Exception {
        // Offset 1 with count 5 skips B1002 and returns the two that remain, and offset 0 with
        // count 1 gives just B1002. Offset 3 is past all three paid items, so it gives an empty
        // list rather than an error.
        assertEquals(Arrays.asList("B1001", "B1004"), codes(call(shop.requestGetSubWidgetInfo("0.newrelease_book_paid", 1, 5)).getResult()));
        assertEquals(Arrays.asList("B1002"), codes(call(shop.requestGetSubWidgetInfo("0.newrelease_book_paid", 0, 1)).getResult()));
        assertEquals(0, call(shop.requestGetSubWidgetInfo("0.newrelease_book_paid", 3, 5)).getResult().size());
    }

    @Test
    public void searchFiltersByTheQuery() throws Exception {
        List<String> found = new ArrayList<String>();
        // The query "mara" matches B1001 and B1004 in that order, and a title matching nothing
        // gives an empty list.
        for (SearchInfo info : call(shop.requestSearchBookInfo("mara", "", 0, 20)).getResult()) {
            found.add(info.getItemCode());
        }
        assertEquals(Arrays.asList("B1001", "B1004"), found);
        assertEquals("Garden Monthly June 2015", call(shop.requestSearchMagazineInfo("june", "", 0, 20)).getResult().get(0).getTitle());
        assertEquals(0, call(shop.requestSearchBookInfo("no such title", "", 0, 20)).getResult().size());
    }

    @Test
    public void newestMessagesAfterAnIdAndUserNotifications() throws Exception {
        // With these arguments only one message comes back, id 3, while the new-message count
        // after id 1 is 2.
        List<MessageInfo> newer = call(shop.requestMessageInfo("app", "1", "n", 1, true)).getData().getList();
        assertEquals(1, newer.size());
        assertEquals(3, newer.get(0).getId());
        assertEquals(2, call(shop.requestCountNewMessage("app", "1")).getData().getValue());
        String token = SpiceTestSupport.signIn("alice@example.com", "alice-pass").getToken().getAccessToken();
        // Notifications take the signed-in user's access token and id 101; the two "null"
        // arguments are plain strings.
        assertEquals(2, call(shop.requestGetUserNotificationInfo("app", token, "null", "null", 25, 101)).getData().getList().size());
    }

    @Test
    public void unknownWidgetAndBillingAnswerNo() throws Exception {
        assertStatus(404, shop.requestGetWidgetByID("no.such.widget"));
        // Any result code other than 0 means this product can't be bought through Google Play.
        assertFalse(call(shop.requestCanPurhcaseProductGooglePlay("audio_4001")).getResult().getResultCode() == 0);
    }
}
