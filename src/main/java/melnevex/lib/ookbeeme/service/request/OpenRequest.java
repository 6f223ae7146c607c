/*
 * Requests an audio book's detail for an in-app link path. The URL stays null until setPath is
 * called, so setPath must run before the request does.
 */
package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.model.AudioBookDetailResponse;

import org.springframework.http.HttpMethod;

/** Opens an in-app link path ("/app/<app>/audio/<id>"): answers the audio book's detail. */
public class OpenRequest extends AuthorizedRequest<AudioBookDetailResponse> {

    public OpenRequest() {
        super(AudioBookDetailResponse.class, HttpMethod.GET, null, null, session());
    }

    public void setPath(String path) {
        // Prefixes "api" and adds a missing slash, so "/app/a/audio/7" and "app/a/audio/7" both
        // give "api/app/a/audio/7". The path is not URL-encoded.
        setUrl("api" + (path.startsWith("/") ? path : "/" + path));
    }
}
