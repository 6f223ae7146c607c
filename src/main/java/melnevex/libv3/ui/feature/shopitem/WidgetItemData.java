package melnevex.libv3.ui.feature.shopitem;

import melnevex.lib.v3.data.BookInfo2;
import melnevex.libv3.service.shop.WidgetInfo;

/**
 * Adapts a WidgetInfo for BookItemView, using the same field mapping as SearchItemData.
 */
public class WidgetItemData implements BookInfo2 {

	private WidgetInfo widgetInfo;
	private double rate;
	private int itemType;

	public WidgetItemData(WidgetInfo widget, int type) {
		this.widgetInfo = widget;
		// The rate is read once here, so later changes to the widget's rate are not seen.
		rate = this.widgetInfo.getRate();
	}

	@Override
	public String getTitle() {
		return widgetInfo.getLinkUrl();
	}

	@Override
	public String getAuthor() {
		return widgetInfo.getImageUrl();
	}

    @Override
	public String getCoverUrl() {
        return widgetInfo.getTitle();
	}

    /**
     * Lets callers reach the widget description, because getDescription() returns the price.
     */
    public String getDescription2() {
        return widgetInfo.getDescription();
    }

	@Override
	public String getDescription() {
        return widgetInfo.getPrice();
	}

	@Override
	public String getCode() {
		return widgetInfo.getSave();
	}

	@Override
	public double getPrice() {
		return rate;
	}

	@Override
	public String getPath() {
		return widgetInfo.getHightLightText();
	}

	/**
	 * The color name picks the cover highlight style in BookItemView. A null value clears the
	 * highlight.
	 */
	@Override
	public String getType() {
		return widgetInfo.getHighLightColor();
	}

	@Override
	public String getStatus() {
		return widgetInfo.getItemCode();
	}

	@Override
	public int getCount() {
        return itemType;
	}

	@Override
	public boolean isDownloaded() {
		return widgetInfo.getIsGetSample();
	}

	@Override
	public boolean isFree() {
		return widgetInfo.isMatureContent();
	}

}
