/*
 * Checks the audio calls against the backend. A store search for "tales" finds one book, and the
 * id parsed from its link URL, put into a hand-built OpenRequest path, resolves to that book's
 * detail. For a signed-in user, chapter lists and chapter URLs are served only for a book that
 * user owns. call, assertStatus and backend come from ServiceTestCase.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import melnevex.lib.ookbeeme.service.model.AudioBook;
import melnevex.lib.ookbeeme.service.model.AudioBookDetail;
import melnevex.lib.ookbeeme.service.model.AudioChapterUrl;
import melnevex.lib.ookbeeme.service.model.AudioRequestFactory;
import melnevex.lib.ookbeeme.service.model.AudioRequester;
import melnevex.lib.ookbeeme.service.model.AudioService;
import melnevex.lib.ookbeeme.service.model.ChapterRef;
import melnevex.lib.ookbeeme.service.request.OpenRequest;

import org.junit.Test;

public class AudioServiceTest extends ServiceTestCase {

    /**
     * Taken once per test instance from the ServiceProvider singleton.
     */
    private final AudioService audio = ServiceProvider.getInstance().getServices().getAudioService();

    @Test
    public void searchDetailAndLinkFindTheAudioBook() throws Exception {
        AudioBook page = call(audio.searchAudio("tales", "store", 0, 20)).getData();
        assertEquals(1, page.getTotalCount());
        assertEquals("Bedtime Tales", page.getItems().get(0).getTitle());

        OpenRequest link = new OpenRequest();
        // The detail path uses the id parsed from the search result's link, so the search and
        // detail calls must agree on that id.
        link.setPath("/app/MELNEVEX_ANDROID_001/audio/" + page.getItems().get(0).getAudioIdFromLinkUrl());
        AudioBookDetail detail = call(link).getData();
        assertEquals(4002, detail.getId());
        assertTrue(detail.isFree());
        assertEquals("Ana Vey", detail.getNarratorName());
        assertTrue(detail.getFileSize() > 0);
    }

    @Test
    public void chaptersOfAnOwnedBookOnly() throws Exception {
        Account alice = SpiceTestSupport.signIn("alice@example.com", "alice-pass");
        // 4001 is in user 101's library; both chapter calls are given the same trailing argument,
        // 2.
        List<ChapterRef> refs = call(new AudioRequester().requestMediaList(alice, 4001, 2)).getData().getChapterRefs();
        assertEquals(3, refs.size());
        assertEquals("Chapter 2", refs.get(1).getTitle());
        List<AudioChapterUrl> urls = call(new AudioRequestFactory().createChapterUrlRequest(alice, 4001, 2)).getData().getChapterUrls();
        // Chapter URLs lie under the backend's own base URL at files/audio/4001/1, so fetching
        // them stays on that backend.
        assertTrue(urls.get(0).getUrl().startsWith(backend.getBaseUrl() + "files/audio/4001/1"));
        // 4002 is in user 102's library, so asking for it as 101 is refused with 403.
        assertStatus(403, new AudioRequester().requestChapterList(alice, 4002, 2));
    }
}
