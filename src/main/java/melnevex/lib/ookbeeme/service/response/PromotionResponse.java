/*
 * The answer of PromotionApi.requestBookPromotion, with a BookPromotion as its data; unknown
 * fields are ignored.
 */
package melnevex.lib.ookbeeme.service.response;

import melnevex.lib.ookbeeme.service.ServiceResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PromotionResponse extends ServiceResponse<BookPromotion> {
}
