/*
 * Catalogue listing fields of an audio book, parsed by Jackson and extended by AudioBookDetail.
 * Besides being parsed, only id and priceText can be set. getPaysbuyOldPriceInfo builds a
 * PriceInfo from the price fields on each call and is ignored by Jackson.
 */
package melnevex.lib.ookbeeme.service.model;

import melnevex.lib.data.PriceInfo;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioCatalogBookInfo {

    private int id;
    private String title;
    private String authorName;
    private String imageUrl;
    private boolean free;
    private float price;
    private String currency;
    private String priceText;
    private String priceTextDigitalPrice;
    private String priceTextDigitalPriceForShopingCart;
    private String googlePlayProductId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isFree() {
        return free;
    }

    public float getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public String getPriceTextDigitalPrice() {
        return priceTextDigitalPrice;
    }

    public String getPriceTextDigitalPriceForShopingCart() {
        return priceTextDigitalPriceForShopingCart;
    }

    public String getGooglePlayProductId() {
        return googlePlayProductId;
    }

    /** The price in the older model of the payment pages. */
    @JsonIgnore
    public PriceInfo getPaysbuyOldPriceInfo() {
        // A free book passes FREE as the first argument, and any other book passes null. For
        // example, id 12, price 99.0 and not free give (null, 99.0, priceText, "12"). A new object
        // is built on each call, so changing priceText first changes the result.
        return new PriceInfo(free ? "FREE" : null, price, priceText, String.valueOf(id));
    }
}
