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

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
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

    public void setPriceTextDigitalPrice(String priceTextDigitalPrice) {
        this.priceTextDigitalPrice = priceTextDigitalPrice;
    }

    public String getPriceTextDigitalPriceForShopingCart() {
        return priceTextDigitalPriceForShopingCart;
    }

    public void setPriceTextDigitalPriceForShopingCart(String priceTextDigitalPriceForShopingCart) {
        this.priceTextDigitalPriceForShopingCart = priceTextDigitalPriceForShopingCart;
    }

    public String getGooglePlayProductId() {
        return googlePlayProductId;
    }

    public void setGooglePlayProductId(String googlePlayProductId) {
        this.googlePlayProductId = googlePlayProductId;
    }

    /** The price in the older model of the payment pages. */
    @JsonIgnore
    public PriceInfo getPaysbuyOldPriceInfo() {
        return new PriceInfo(free ? "FREE" : null, price, priceText, String.valueOf(id));
    }
}
