/*
 * Builds the two authorized requests for an owned audio book's chapters, one for the list and one
 * for the download URLs. Both put the book id in the path and the account's user id and the type
 * in the query, filled in that argument order. The answers are parsed as AudioChapterListResponse
 * and AudioChapterUrlResponse.
 */
package melnevex.lib.ookbeeme.service.model;

import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

/** The chapter list and chapter URLs of an owned audio book (the same calls as AudioRequester, other answer models). */
public class AudioRequestFactory {

    public AuthorizedRequest<AudioChapterListResponse> createChapterListRequest(Account user, int audioBookId, int type) {
        return AuthorizedRequest.get(AudioChapterListResponse.class, "api/audio/%s/chapters?userId=%s&type=%s", audioBookId, user.getUserId(), type);
    }

    public AuthorizedRequest<AudioChapterUrlResponse> createChapterUrlRequest(Account user, int audioBookId, int type) {
        return AuthorizedRequest.get(AudioChapterUrlResponse.class, "api/audio/%s/chapter-urls?userId=%s&type=%s", audioBookId, user.getUserId(), type);
    }
}
