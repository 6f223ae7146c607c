/*
 * The sample of one audio book: its id and the preview URL. When the JSON leaves them out, these
 * are 0 and null.
 */
package melnevex.lib.ookbeeme.service.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioSample {

    private int audioId;
    private String sampleUrl;

    public int getAudioId() {
        return audioId;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }
}
