/*
 * Getter-only view of an audio title for a price dialog: title, author, cover image, price,
 * currency, price texts, old price info, store product id, free flag and ids.
 */
package melnevex.lib.v3.data.adapter.pricedialog;

import melnevex.lib.data.PriceInfo;

public interface AudioPriceDialogInfo {

    float getPrice();

    String getCurrency();

    String getPriceTextDigitalPrice();
    PriceInfo getPaysbuyOldPriceInfo();
    String getPriceTextDigitalPriceForShopingCart();
    String getTitle();
    String getAuthorName();
    String getImageUrl();

    String getGooglePlayProductId();


    int getId();
    boolean isFree();
    String getAudioIdFromLinkUrl();

}
