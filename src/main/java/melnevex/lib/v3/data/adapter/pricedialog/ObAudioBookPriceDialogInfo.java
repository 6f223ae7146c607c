/*
 * Adapts an ObAudioBookInfo to AudioPriceDialogInfo, forwarding each getter to the wrapped object
 * except getId, which is parsed from the link-url id string. It lets the same price dialog show
 * either this audio book model or a catalog entry.
 */
package melnevex.lib.v3.data.adapter.pricedialog;

import melnevex.lib.data.PriceInfo;
import melnevex.lib.ookbeeme.service.model.ObAudioBookInfo;

public class ObAudioBookPriceDialogInfo implements AudioPriceDialogInfo {

    /**
     * Assigned only in the constructor; a null info makes every getter throw NullPointerException.
     */
    private ObAudioBookInfo mObAudioBookInfo;
    public ObAudioBookPriceDialogInfo(ObAudioBookInfo info){
        mObAudioBookInfo = info;
    }

    @Override
    public int getId() {
        // Integer.valueOf parses the string id and the result is unboxed: "42" gives 42, while
        // null, empty or non-numeric text such as "a1" throws NumberFormatException.
        return Integer.valueOf(mObAudioBookInfo.getAudioIdFromLinkUrl());
    }

    @Override
    public boolean isFree() {
        return mObAudioBookInfo.isFree();
    }

   @Override
    public String getAudioIdFromLinkUrl() {
        return mObAudioBookInfo.getAudioIdFromLinkUrl();
    }



    @Override
    public String getTitle() {
        return mObAudioBookInfo.getTitle();
    }

    @Override
    public String getAuthorName() {
        return mObAudioBookInfo.getAuthorName();
    }

    @Override
    public String getImageUrl() {
        return mObAudioBookInfo.getImageUrl();
    }

    @Override
    public float getPrice() {
        return mObAudioBookInfo.getPrice();
    }

    @Override
    public PriceInfo getPaysbuyOldPriceInfo() {
        return mObAudioBookInfo.getPaysbuyOldPriceInfo();
    }

    @Override
    public String getPriceTextDigitalPriceForShopingCart() {
        return mObAudioBookInfo.getPriceTextDigitalPriceForShopingCart();
    }

    @Override
    public String getPriceTextDigitalPrice() {
        return mObAudioBookInfo.getPriceTextDigitalPrice();
    }

    @Override
    public String getCurrency() {
        return mObAudioBookInfo.getCurrency();
    }

    @Override
    public String getGooglePlayProductId() {
        return mObAudioBookInfo.getGooglePlayProductId();
    }
}
