/*
 * Maps one price entry of the shop API's answer, read by Jackson into the annotated fields, and
 * can also be built locally from an audio book's price dialog data. PriceRequestResult carries a
 * list of these. Callers read the values through getters and may overwrite method, price and
 * priceText. parseToolderPrice converts an entry into melnevex.lib.data.PriceInfo, which keeps
 * only four of the fields.
 */
package melnevex.libv3.service.shop;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.v3.data.adapter.pricedialog.AudioPriceDialogInfo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/** One way to pay for an item: payment method ("WEB_TH", "AIS", "INAPP", "FREE", ...), amount and the code the payment names. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceInfo {

    @JsonProperty("id")
    private String id;
    @JsonProperty("issueAmount")
    private int issueAmount;
    @JsonProperty("currencyCode")
    private String currencyCode;
    @JsonProperty("inAppId")
    private String inAppId;
    /**
     * The JSON key is isTest, but the field and its getter getIsTest drop the prefix; the
     * annotation is what binds the two.
     */
    @JsonProperty("isTest")
    private boolean test;
    @JsonProperty("method")
    private String method;
    @JsonProperty("price")
    private double price;
    @JsonProperty("priceText")
    private String priceText;
    @JsonProperty("purchaseCode")
    private String purchaseCode;
    @JsonProperty("quantity")
    private int quantity;

    /**
     * Needed by Jackson, which builds the object empty and then fills the annotated fields.
     */
    public PriceInfo() {
    }

    public PriceInfo(String id, int issueAmount, String currencyCode, String inAppId, boolean test, String method, double price,
            String priceText, String purchaseCode, int quantity) {
        this.id = id;
        this.issueAmount = issueAmount;
        this.currencyCode = currencyCode;
        this.inAppId = inAppId;
        this.test = test;
        this.method = method;
        this.price = price;
        this.priceText = priceText;
        this.purchaseCode = purchaseCode;
        this.quantity = quantity;
    }

    /** The paid price of an audio book, in the app's payment method. */
    public PriceInfo(AudioPriceDialogInfo audio, boolean isMember, boolean single) {
        // Sets issueAmount and quantity to 1 and test to false, and takes the method from
        // PaymentMethods.PAYMENT_METHOD. The price text comes from the digital price text, and the
        // purchase code comes from the audio id in the link address. For an audio id of 42, id
        // becomes the string "42".
        this(String.valueOf(audio.getId()), 1, audio.getCurrency(), audio.getGooglePlayProductId(), false,
                PaymentMethods.PAYMENT_METHOD, audio.getPrice(), audio.getPriceTextDigitalPrice(), audio.getAudioIdFromLinkUrl(), 1);
    }

    public String getID() {
        return id;
    }

    public String getInAppID() {
        return inAppId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean getIsTest() {
        return test;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public String getPurchaseCode() {
        return purchaseCode;
    }

    /**
     * Copies only method, price, priceText and purchaseCode, so id, currency, in-app id, test
     * flag, issue amount and quantity are lost in the conversion.
     */
    public melnevex.lib.data.PriceInfo parseToolderPrice() {
        return new melnevex.lib.data.PriceInfo(method, price, priceText, purchaseCode);
    }
}
