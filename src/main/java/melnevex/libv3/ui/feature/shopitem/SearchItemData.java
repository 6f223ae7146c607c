package melnevex.libv3.ui.feature.shopitem;

import melnevex.lib.v3.data.ShopItemData;
import melnevex.libv3.service.shop.SearchInfo;

/**
 * Adapts a SearchInfo for BookItemView. The link is used as the item code, the image URL is loaded
 * as the cover, and getTitle() is the text shown as the title.
 */
public class SearchItemData implements ShopItemData {
	
	private SearchInfo searchInfo;
	
	public SearchItemData(SearchInfo searchInfo) {
		this.searchInfo = searchInfo;
	}

	@Override
	public String getLinkUrl() {
		return searchInfo.getLinkUrl();
	}

	@Override
	public String getImageUrl() {
		return searchInfo.getImageUrl();
	}

	@Override
	public String getTitle() {
		String value = searchInfo.getTitle();
		// getItemType() only returns 0 or 1, so the starting value is always replaced.
		if (getItemType() == 1) {
			value = searchInfo.getTitle();
		} else if (getItemType() == 0) {
			value = searchInfo.getDescription();
		}
		return value;
	}

	@Override
	public String getPriceText() {
		return searchInfo.getPrice();
	}

	/**
	 * An empty code leaves nothing after the price separator.
	 */
	@Override
	public String getSaveText() {
		return "";
	}

	@Override
	public double getRating() {
		return 0;
	}

	@Override
	public String getHighlightText() {
		return "";
	}

	/**
	 * An empty type takes BookItemView's highlight style 0.
	 */
	@Override
	public String getHighlightColor() {
		return "";
	}

	@Override
	public String getItemCode() {
		return searchInfo.getItemCode();
	}

	@Override
	public int getItemType() {
		// Item type 1 maps to 1, and every other type maps to 0.
		return searchInfo.getItemType() == 1 ? 1 : (searchInfo.getItemType() == 2 ? 0 : 0);
	}

	@Override
	public boolean isGetSample() {
		return searchInfo.getIsGetSample();
	}

	@Override
	public boolean isMatureContent() {
		return searchInfo.isMatureContent();
	}

}
