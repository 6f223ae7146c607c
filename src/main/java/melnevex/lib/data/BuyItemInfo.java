/*
 * An unchangeable pair of the chosen PriceInfo and its SubscriptionInfo, both fixed at
 * construction; neither is checked for null.
 */
package melnevex.lib.data;

/**
 * A price picked for purchase, with the subscription it belongs to (null for a single issue).
 */
public class BuyItemInfo {

    private final SubscriptionInfo subscription;
    private final PriceInfo priceInfo;

    public BuyItemInfo(SubscriptionInfo subscription, PriceInfo priceInfo) {
        this.subscription = subscription;
        this.priceInfo = priceInfo;
    }

    public SubscriptionInfo getSubscription() {
        return subscription;
    }

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }
}
