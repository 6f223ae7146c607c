/*
 * Adapts a promotion share content object to the Facebook share interface; every text and URL
 * getter, the caption included, forwards straight to the wrapped object.
 */
package melnevex.lib.v3.data.adapter.facebookshare;

import melnevex.lib.ookbeeme.service.promotion.PromotionShareContent;

public class PromotionFacebookShareInfo implements FacebookShareInfo {
    private PromotionShareContent info;
    /**
     * The argument is not null-checked, so a null shows up as a NullPointerException on the first
     * getter call.
     */
    public PromotionFacebookShareInfo(PromotionShareContent info) {
        this.info = info;
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public String getDescription() {
        return info.getDescription();
    }

    @Override
    public String getCaption() {
        return info.getCaption();
    }

    @Override
    public String getShareLink() {
        return info.getShareLink();
    }

    @Override
    public String getPictureURL() {
        return info.getPictureUrl();
    }

    @Override
    public boolean isSharePromotionBook() {
        // Returns true regardless of the wrapped content.
        return true;
    }

}
