package melnevex.lib.ookbeeme.service.link;

import melnevex.lib.ookbeeme.service.request.OpenRequest;

/** The audio link request: an OpenRequest. */
public class AudioRequest extends OpenRequest {
}
