/*
 * The texts, link and picture that a promotion share shows; BookPromotion supplies them.
 */
package melnevex.lib.ookbeeme.service.promotion;

public interface PromotionShareContent {

    String getName();

    String getDescription();

    String getCaption();

    String getShareLink();

    String getPictureUrl();
}
