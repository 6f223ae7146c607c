/*
 * Holds one display widget of a shop answer: texts, image and link addresses, item code and type,
 * price and savings text, rating, highlight text and colour, sort order and nested child widgets.
 * Unknown JSON keys are skipped. The two flags are bound to their is-prefixed keys by explicit
 * names. After reading, only the title, the link address and the mature flag can be changed.
 */
package melnevex.libv3.service.shop;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WidgetInfo {

    private String code;
    private String title;
    private String description;
    private String imageUrl;
    private String linkUrl;
    private String itemCode;
    private int itemType;
    /**
     * Kept as text, unlike the numeric price in PriceInfo, so it is shown as received.
     */
    private String price;
    private String save;
    private double rate;
    private String hightLightText;
    private String highLightColor;
    private int order;
    /**
     * A freshly built widget answers an empty list, not null.
     */
    private List<WidgetInfo> subListSubwidgets = new ArrayList<WidgetInfo>();

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getItemCode() {
        return itemCode;
    }

    public int getItemType() {
        return itemType;
    }

    public String getPrice() {
        return price;
    }

    public String getSave() {
        return save;
    }

    public double getRate() {
        return rate;
    }

    public String getHightLightText() {
        return hightLightText;
    }

    public String getHighLightColor() {
        return highLightColor;
    }

    /**
     * Position among sibling widgets as the answer gives it; nothing in this class sorts by it.
     */
    public int getOrder() {
        return order;
    }

    public List<WidgetInfo> getSubListSubwidgets() {
        return subListSubwidgets;
    }

    /**
     * The JSON key keeps the is prefix. The annotation maps it to matureContent, whose accessors
     * are isMatureContent and setIsMatureContent.
     */
    @JsonProperty("isMatureContent")
    private boolean matureContent;
    /**
     * Likewise, isGetSample is bound to getSample and read through getIsGetSample.
     */
    @JsonProperty("isGetSample")
    private boolean getSample;

    public boolean isMatureContent() {
        return matureContent;
    }

    public void setIsMatureContent(boolean matureContent) {
        this.matureContent = matureContent;
    }

    public boolean getIsGetSample() {
        return getSample;
    }
}
