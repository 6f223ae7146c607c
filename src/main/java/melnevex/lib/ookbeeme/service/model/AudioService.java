/*
 * Builds unsent GET requests for the store's audio endpoints. Every argument, numbers included, is
 * URL-encoded by AuthorizedRequest.get before it is put into the path.
 */
package melnevex.lib.ookbeeme.service.model;

import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

/** Audio books of the store: search (offset/count paging), sample, detail and the purchase check. */
public class AudioService {

    /**
     * Example: query "sea story", store "th", offset 20 and count 10 give
     * api/audio/search?q=sea+story&store=th&offset=20&count=10.
     */
    public AuthorizedRequest<AudioSearchResponse> searchAudio(String query, String store, int offset, int count) {
        return AuthorizedRequest.get(AudioSearchResponse.class, "api/audio/search?q=%s&store=%s&offset=%s&count=%s", query, store, offset, count);
    }

    public AuthorizedRequest<AudioSampleResponse> requestSample(String store, String audioId) {
        return AuthorizedRequest.get(AudioSampleResponse.class, "api/audio/%s/sample?store=%s", audioId, store);
    }

    /**
     * The platform argument is sent as the store parameter, and userId is passed in here rather
     * than read from the session.
     */
    public AuthorizedRequest<CanPurchaseResult> requestCheckCanPurchase(int userId, String platform, String audioId, int type) {
        return AuthorizedRequest.get(CanPurchaseResult.class, "api/store/can-purchase?userId=%s&store=%s&id=%s&type=%s",
                userId, platform, audioId, type);
    }
}
