/*
 * The answer of a share-detail call: a title and the URL to share, both null when the JSON omits
 * them.
 */
package melnevex.lib.ookbeeme.service.model;

import melnevex.lib.ookbeeme.service.ServiceResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShareDetailResponse extends ServiceResponse<ShareDetailResponse.ShareDetail> {

    /**
     * The nested type is static because Jackson cannot build a non-static inner class without an
     * outer instance.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareDetail {
        private String title;
        private String shareUrl;

        public String getTitle() {
            return title;
        }

        public String getShareUrl() {
            return shareUrl;
        }
    }
}
