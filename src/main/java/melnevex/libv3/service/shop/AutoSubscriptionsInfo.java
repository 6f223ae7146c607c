/*
 * Jackson-read subscription offer: an issue count with its price list, and unknown JSON fields are
 * ignored.
 */
package melnevex.libv3.service.shop;

import melnevex.lib.data.SubscriptionInfo;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoSubscriptionsInfo {

    private int issueAmount;
    private List<PriceInfo> subListPriceInfo;

    public int getIssueAmount() {
        return issueAmount;
    }

    public List<PriceInfo> getSubListPriceInfo() {
        return subListPriceInfo;
    }

    /**
     * Only the issue count carries over; the price list is dropped.
     */
    public SubscriptionInfo parseToOlderSubscription() {
        return new SubscriptionInfo(issueAmount);
    }
}
