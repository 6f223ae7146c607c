/*
 * Jackson-read magazine entry: the price currency, its latest issue as a BookInfo, and two lists
 * of AutoSubscriptionsInfo offers. No field is initialised, so any field missing from the JSON
 * stays null and callers must check for it.
 */
package melnevex.libv3.service.shop;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MagazineInfo {

    private String realPriceCurrency;
    private BookInfo latestIssueInfo;
    private List<AutoSubscriptionsInfo> subListSubscriptions;
    private List<AutoSubscriptionsInfo> subListAutoSubscriptionsInfo;

    public String getRealPriceCurrency() {
        return realPriceCurrency;
    }

    public BookInfo getLatestIssueInfo() {
        return latestIssueInfo;
    }

    public List<AutoSubscriptionsInfo> getSubListSubscriptions() {
        return subListSubscriptions;
    }

    public List<AutoSubscriptionsInfo> getSubListAutoSubscriptionsInfo() {
        return subListAutoSubscriptionsInfo;
    }
}
