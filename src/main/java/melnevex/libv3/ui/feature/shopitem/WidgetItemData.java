/*
 * Adapts a WidgetInfo to ShopItemData so BookItemView can show it, passing most calls straight
 * through to the WidgetInfo.
 */
package melnevex.libv3.ui.feature.shopitem;

import melnevex.lib.v3.data.ShopItemData;
import melnevex.libv3.service.shop.WidgetInfo;

public class WidgetItemData implements ShopItemData {

	private WidgetInfo widgetInfo;
	private double rate;
	private int itemType;

	public WidgetItemData(WidgetInfo widget, int type) {
		this.widgetInfo = widget;
		// The rate is read once here, so getRating returns this stored value rather than asking
		// the WidgetInfo again.
		rate = this.widgetInfo.getRate();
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
        return widgetInfo.getTitle();
	}

    /**
     * Not one of the ShopItemData overrides. It gives callers the description, which getTitle here
     * does not use.
     */
    public String getDescription() {
        return widgetInfo.getDescription();
    }

	@Override
	public String getPriceText() {
        return widgetInfo.getPrice();
	}

	@Override
	public String getSaveText() {
		// Returned as is. BookItemView treats null and empty save text the same, adding only the
		// separator after the price.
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
