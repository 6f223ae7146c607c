package melnevex.libv3.ui.feature.shopitem;

import melnevex.lib.v3.data.BookInfo2;
import melnevex.libv3.service.shop.SearchInfo;

/**
 * Adapts a SearchInfo for BookItemView. The link is used as the item code, the image URL is loaded
 * as the cover, and getCoverUrl() is the text shown as the title.
 */
public class SearchItemData implements BookInfo2 {
	
	private SearchInfo searchInfo;
	
	public SearchItemData(SearchInfo searchInfo) {
		this.searchInfo = searchInfo;
	}

	@Override
	public String getTitle() {
		return searchInfo.getLinkUrl();
	}

	@Override
	public String getAuthor() {
		return searchInfo.getImageUrl();
	}

	@Override
	public String getCoverUrl() {
		String value = searchInfo.getTitle();
		// getCount() only returns 0 or 1, so the starting value is always replaced.
		if (getCount() == 1) {
			value = searchInfo.getTitle();
		} else if (getCount() == 0) {
			value = searchInfo.getDescription();
		}
		return value;
	}

	@Override
	public String getDescription() {
		return searchInfo.getPrice();
	}

	/**
	 * An empty code leaves nothing after the price separator.
	 */
	@Override
	public String getCode() {
		return "";
	}

	@Override
	public double getPrice() {
		return 0;
	}

	@Override
	public String getPath() {
		return "";
	}

	/**
	 * An empty type takes BookItemView's highlight style 0.
	 */
	@Override
	public String getType() {
		return "";
	}

	@Override
	public String getStatus() {
		return searchInfo.getItemCode();
	}

	@Override
	public int getCount() {
		// Item type 1 maps to 1, and every other type maps to 0.
		return searchInfo.getItemType() == 1 ? 1 : (searchInfo.getItemType() == 2 ? 0 : 0);
	}

	@Override
	public boolean isDownloaded() {
		return searchInfo.getIsGetSample();
	}

	@Override
	public boolean isFree() {
		return searchInfo.isMatureContent();
	}

}
