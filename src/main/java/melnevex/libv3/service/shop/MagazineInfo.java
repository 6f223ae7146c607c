package melnevex.libv3.service.shop;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MagazineInfo {

    private String code;
    private String name;
    private String realPriceCurrency;
    private BookInfo latestIssueInfo;
    private List<AutoSubscriptionsInfo> subListSubscriptions;
    private List<AutoSubscriptionsInfo> subListAutoSubscriptionsInfo;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRealPriceCurrency() {
        return realPriceCurrency;
    }

    public void setRealPriceCurrency(String realPriceCurrency) {
        this.realPriceCurrency = realPriceCurrency;
    }

    public BookInfo getLatestIssueInfo() {
        return latestIssueInfo;
    }

    public void setLatestIssueInfo(BookInfo latestIssueInfo) {
        this.latestIssueInfo = latestIssueInfo;
    }

    public List<AutoSubscriptionsInfo> getSubListSubscriptions() {
        return subListSubscriptions;
    }

    public void setSubListSubscriptions(List<AutoSubscriptionsInfo> subListSubscriptions) {
        this.subListSubscriptions = subListSubscriptions;
    }

    public List<AutoSubscriptionsInfo> getSubListAutoSubscriptionsInfo() {
        return subListAutoSubscriptionsInfo;
    }

    public void setSubListAutoSubscriptionsInfo(List<AutoSubscriptionsInfo> subListAutoSubscriptionsInfo) {
        this.subListAutoSubscriptionsInfo = subListAutoSubscriptionsInfo;
    }
}
