/*
 * An unchangeable price option: the payment method tag, the numeric amount, the text shown for it
 * and the purchase code, all fixed at construction. The amount and its text are kept separately,
 * and nothing checks that they agree.
 */
package melnevex.lib.data;

/** A price in the older payment pages' model: the payment method, amount, its text and the code the payment names. */
public class PriceInfo {

    private final String method;
    private final double price;
    private final String priceText;
    private final String purchaseCode;

    public PriceInfo(String method, double price, String priceText, String purchaseCode) {
        this.method = method;
        this.price = price;
        this.priceText = priceText;
        this.purchaseCode = purchaseCode;
    }

    public String getMethod() {
        return method;
    }

    public double getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    public String getPurchaseCode() {
        return purchaseCode;
    }
}
