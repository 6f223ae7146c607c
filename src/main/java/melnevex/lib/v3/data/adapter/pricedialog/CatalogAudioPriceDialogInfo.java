/*
 * Adapts an AudioCatalogBookInfo to AudioPriceDialogInfo by delegating each getter to the wrapped
 * catalog object, so a price dialog written against the interface can show a catalog entry. Only
 * the link-url id is derived rather than forwarded.
 */
package melnevex.lib.v3.data.adapter.pricedialog;

import melnevex.lib.data.PriceInfo;
import melnevex.lib.ookbeeme.service.model.AudioCatalogBookInfo;

public class CatalogAudioPriceDialogInfo implements AudioPriceDialogInfo {

    /**
     * Set by the constructor; no getter checks it for null, so a null info makes each call throw
     * NullPointerException.
     */
    AudioCatalogBookInfo mAudioCatalogBookInfo;

    public CatalogAudioPriceDialogInfo(AudioCatalogBookInfo info){
        mAudioCatalogBookInfo = info;

    }
    @Override
    public String getTitle() {
        return mAudioCatalogBookInfo.getTitle();
    }

    @Override
    public String getAuthorName() {
        return mAudioCatalogBookInfo.getAuthorName();
    }

    @Override
    public String getImageUrl() {
        return mAudioCatalogBookInfo.getImageUrl();
    }

    @Override
    public String getAudioIdFromLinkUrl() {
        // The string id is built from the numeric catalog id by concatenation: id 42 gives "42",
        // so it agrees with getId.
        return mAudioCatalogBookInfo.getId()+"";
    }

    @Override
    public int getId() {
        return mAudioCatalogBookInfo.getId();
    }

    @Override
    public boolean isFree() {
        return mAudioCatalogBookInfo.isFree();
    }

    @Override
    public float getPrice() {
        return mAudioCatalogBookInfo.getPrice();
    }

    @Override
    public PriceInfo getPaysbuyOldPriceInfo() {
        return mAudioCatalogBookInfo.getPaysbuyOldPriceInfo();
    }

    @Override
    public String getPriceTextDigitalPriceForShopingCart() {
        return mAudioCatalogBookInfo.getPriceTextDigitalPriceForShopingCart();
    }

    @Override
    public String getPriceTextDigitalPrice() {
        return mAudioCatalogBookInfo.getPriceTextDigitalPrice();
    }

    @Override
    public String getCurrency() {
        return mAudioCatalogBookInfo.getCurrency();
    }

    @Override
    public String getGooglePlayProductId() {
        return mAudioCatalogBookInfo.getGooglePlayProductId();
    }
}
