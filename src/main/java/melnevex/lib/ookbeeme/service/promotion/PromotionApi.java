/*
 * Builds the GET for one promotion of an app. The promotion id goes into the path, and the app
 * code and user id go into the query, all URL-encoded.
 */
package melnevex.lib.ookbeeme.service.promotion;

import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;
import melnevex.lib.ookbeeme.service.response.PromotionResponse;

public class PromotionApi {

    public AuthorizedRequest<PromotionResponse> requestBookPromotion(String appCode, int userId, String accessToken, int promotionId) {
        return AuthorizedRequest.get(PromotionResponse.class, "api/promotions/%s?app=%s&userId=%s", promotionId, appCode, userId);
    }
}
