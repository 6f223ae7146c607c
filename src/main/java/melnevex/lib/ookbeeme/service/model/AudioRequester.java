/*
 * Builds the two GET calls for one audio book of a user. Both take the user id from the Account
 * passed in, but the Authorization header is read from the session by AuthorizedRequest.get.
 */
package melnevex.lib.ookbeeme.service.model;

import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

/** An owned audio book's chapters (with revisions) and the chapter files' URLs; the server refuses a book the user does not hold. */
public class AudioRequester {

    /**
     * Answered as a MediaList of ChapterRef entries from the chapters endpoint.
     */
    public AuthorizedRequest<AudioResponse> requestMediaList(Account user, int audioBookId, int type) {
        return AuthorizedRequest.get(AudioResponse.class, "api/audio/%s/chapters?userId=%s&type=%s", audioBookId, user.getUserId(), type);
    }

    /**
     * Answered as a ChapterList of ChapterInfo entries from the chapter-urls endpoint.
     */
    public AuthorizedRequest<MediaResponse> requestChapterList(Account user, int audioBookId, int type) {
        return AuthorizedRequest.get(MediaResponse.class, "api/audio/%s/chapter-urls?userId=%s&type=%s", audioBookId, user.getUserId(), type);
    }
}
