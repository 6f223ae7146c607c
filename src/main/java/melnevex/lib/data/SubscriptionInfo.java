package melnevex.lib.data;

/** A subscription in the older payment pages' model: its code and how many issues it buys. */
public class SubscriptionInfo {

    private final String code;
    private final int issueAmount;

    public SubscriptionInfo(String code, int issueAmount) {
        this.code = code;
        this.issueAmount = issueAmount;
    }

    public String getCode() {
        return code;
    }

    public int getIssueAmount() {
        return issueAmount;
    }
}
