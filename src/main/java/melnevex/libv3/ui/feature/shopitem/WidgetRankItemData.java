/*
 * Adapts a ranked WidgetInfo to ShopItemData for BookItemView. The constructor keeps the rate and
 * the given type, and the type decides whether getTitle shows the widget's title or its
 * description.
 */
package melnevex.libv3.ui.feature.shopitem;

import melnevex.lib.v3.data.ShopItemData;
import melnevex.libv3.service.shop.WidgetInfo;

public class WidgetRankItemData implements ShopItemData {

	private WidgetInfo widgetInfo;
	private double rate;
	private int itemType;
    
	public WidgetRankItemData(WidgetInfo widgetInfo, int type) {
		this.widgetInfo = widgetInfo;
		// The rate is read once here, so getRating returns this stored value rather than asking
		// the WidgetInfo again.
		rate = this.widgetInfo.getRate();
		itemType = type;
	}

	@Override
	public String getLinkUrl() {
		return widgetInfo.getLinkUrl();
	}

	@Override
	public String getImageUrl() {
		return widgetInfo.getImageUrl();
	}

    @Override
	public String getTitle() {
        // Type 1 shows the title, and types 2 and 3 show the description. Any other type falls
        // back to the title, so type 0 shows getTitle() and type 3 shows getDescription().
        int type = getItemType();
        String value = widgetInfo.getTitle();

        if(type == 1) {
            value = widgetInfo.getTitle();
        } else if(type == 2) {
            value = widgetInfo.getDescription();
        } else if(itemType == 3) {
            value = widgetInfo.getDescription();
        }
        return value;
	}

	@Override
	public String getPriceText() {
        return widgetInfo.getPrice();
	}

	@Override
	public String getSaveText() {
		return widgetInfo.getSave();
	}

	@Override
	public double getRating() {
		return rate;
	}

	@Override
	public String getHighlightText() {
		return widgetInfo.getHightLightText();
	}

	@Override
	public String getHighlightColor() {
		return widgetInfo.getHighLightColor();
	}

	@Override
	public String getItemCode() {
		return widgetInfo.getItemCode();
	}

	@Override
	public int getItemType() {
        // Returns the type given to the constructor. BookItemView reads it to hide the read entry
        // for owners when it is 1.
        return itemType;
	}

	@Override
	public boolean isGetSample() {
		return widgetInfo.getIsGetSample();
	}

	@Override
	public boolean isMatureContent() {
		return widgetInfo.isMatureContent();
	}

}
