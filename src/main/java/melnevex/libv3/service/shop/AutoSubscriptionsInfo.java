package melnevex.libv3.service.shop;

import melnevex.lib.data.SubscriptionInfo;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AutoSubscriptionsInfo {

    private String code;
    private int issueAmount;
    private List<PriceInfo> subListPriceInfo;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getIssueAmount() {
        return issueAmount;
    }

    public void setIssueAmount(int issueAmount) {
        this.issueAmount = issueAmount;
    }

    public List<PriceInfo> getSubListPriceInfo() {
        return subListPriceInfo;
    }

    public void setSubListPriceInfo(List<PriceInfo> subListPriceInfo) {
        this.subListPriceInfo = subListPriceInfo;
    }

    public SubscriptionInfo parseToOlderSubscription() {
        return new SubscriptionInfo(code, issueAmount);
    }
}
