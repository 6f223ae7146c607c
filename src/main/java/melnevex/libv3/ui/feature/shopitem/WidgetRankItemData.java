package melnevex.libv3.ui.feature.shopitem;

import melnevex.lib.v3.data.BookInfo2;
import melnevex.libv3.service.shop.WidgetInfo;

/**
 * Adapts a ranked WidgetInfo for BookItemView. The type given here decides which widget text is
 * shown as the title.
 */
public class WidgetRankItemData implements BookInfo2 {

	private WidgetInfo widgetInfo;
	private double rate;
	private int itemType;
    
	public WidgetRankItemData(WidgetInfo widgetInfo, int type) {
		this.widgetInfo = widgetInfo;
		// The rate is read once here, so later changes to the widget's rate are not seen.
		rate = this.widgetInfo.getRate();
		itemType = type;
	}

	@Override
	public String getTitle() {
		return widgetInfo.getLinkUrl();
	}

	@Override
	public String getAuthor() {
		return widgetInfo.getImageUrl();
	}

    /**
     * Type 1 shows the title and types 2 and 3 show the description. Any other type falls back to
     * the title. type and itemType hold the same value.
     */
    @Override
	public String getCoverUrl() {
        int type = getCount();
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
