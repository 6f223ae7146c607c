/*
 * An unchangeable count of the issues a subscription buys, fixed at construction.
 */
package melnevex.lib.data;

/** A subscription in the older payment pages' model: how many issues it buys. */
public class SubscriptionInfo {

    private final int issueAmount;

    public SubscriptionInfo(int issueAmount) {
        this.issueAmount = issueAmount;
    }

    public int getIssueAmount() {
        return issueAmount;
    }
}
