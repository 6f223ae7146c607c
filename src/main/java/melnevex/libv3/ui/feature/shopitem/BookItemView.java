/*
 * Builds one shop list row and the action menu behind it. bindData fills the title, price, rating,
 * highlight badge and cover from a ShopItemData, while bindBookInfo fills the title, subtitle,
 * price and cover from a BookInfo. Both binders store the codes that the menu later passes to the
 * ShopActionListener. A tap on the menu or action button passes a one-second guard and opens
 * showMenu, which builds the entries from purchaseType, the sample flag and library ownership, and
 * may start a RoboSpice request. menuListener then checks login where needed and forwards the
 * chosen action to the callback, or opens a share, library or error dialog.
 */
package melnevex.libv3.ui.feature.shopitem;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.shop.CartManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.app.AppContext;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.MelnevexMeService;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ui.custom.menu.ActionLabels;
import melnevex.lib.ui.custom.menu.ActionMenu;
import melnevex.lib.ui.custom.menu.MenuItem;
import melnevex.lib.v3.data.ShopItemData;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.libv3.ImageOptions;
import melnevex.libv3.ResourceIds.DrawableIds;
import melnevex.libv3.ResourceIds.LayoutIds;
import melnevex.libv3.ResourceIds.StringIds;
import melnevex.libv3.ResourceIds.ViewIds;
import melnevex.libv3.listener.ShopActionListener;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObMeFreeRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.ui.base.BaseItemView;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.base.pricedialog.OpenIssueDialog;
import melnevex.libv3.ui.custom.V3BookImageViewCustom;
import melnevex.libv3.utilities.MeShareDialog;
import melnevex.libv3.utilities.UsageStorageManager;

/**
 * Shop list row for one item, filled from either a ShopItemData (bindData) or a BookInfo
 * (bindBookInfo). The menu button and the action button both open the same action menu.
 */
public class BookItemView extends BaseItemView<ShopItemData> {
	/**
	 * Holds the cover view, so the image and highlight calls in the binders need no findViewById
	 * each time.
	 */
	static class ViewHolder {
		private V3BookImageViewCustom cover;
	}
	
	/**
	 * Created on the first initViews call. The constructor runs initViews while this is still
	 * null, so only a later call would take the getTag branch.
	 */
	private ViewHolder holder;
	

	/**
	 * Non-null once bindBookInfo has run. Most menu actions then pass this object, or its code,
	 * instead of code.
	 */
	private BookInfo bookInfo = null;
	/**
	 * Holds the link URL from bindData or the BookInfo code from bindBookInfo, and is passed to
	 * the read, listen, download, preview, buy and other callbacks.
	 */
	private String code;
	private ShopItemData item;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = ImageOptions.getDefaultOptions();

	/**
	 * Set only by bindData. It drives the ownership check and the library lookup of action 13, so
	 * after a bindBookInfo call it still holds the empty string or the value from an earlier
	 * bindData.
	 */
	private String issueCode = "";
	private ShopActionListener callback;
	
	/**
	 * Supplied by the caller and used only by requestMelnevexMeFree.
	 */
	private SpiceManager spiceManager;
	
	/**
	 * Chooses the menu labels and the callback for a read action: 1 reads, 2 and 3 listen, and 4
	 * only changes the labels.
	 */
	private int purchaseType;
	/**
	 * Row position, set by setIndex and passed to onBuy.
	 */
	private int index;
	
	/**
	 * Time of the last accepted click, taken from SystemClock.elapsedRealtime and shared by both
	 * buttons.
	 */
	private long lastClickTime = 0;

	private ImageView coverView;
	private TextView titleView;
	private TextView subtitleView;
	private TextView priceView;
	private RatingBar ratingBar;
	private LinearLayout actionLayout;
	
	
	

	public BookItemView(Context context, SpiceManager spiceManager, ShopActionListener callback, int purchaseType) {
		super(context);
		this.spiceManager = spiceManager;
		this.purchaseType = purchaseType;
		
		this.callback = callback;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view itself, so initViews can find the row's children right after.
		inflater.inflate(LayoutIds.BOOK_ITEM_LAYOUT, this, true);
		
		initViews();
	}
	
	@Override
	protected void initViews() {
		if (holder == null) {
			holder = new ViewHolder();
			// Same view that coverView points to below; the binders work through holder.cover.
			holder.cover = (V3BookImageViewCustom)findViewById(ViewIds.COVER_IMAGE);	
		} else {
			holder = (ViewHolder)getTag();
		}
		
		titleView = (TextView)findViewById(ViewIds.TITLE_TEXT);
		subtitleView = (TextView)findViewById(ViewIds.SUBTITLE_TEXT);
		priceView = (TextView)findViewById(ViewIds.PRICE_TEXT);
		ratingBar = (RatingBar)findViewById(ViewIds.RATING_BAR);
		coverView = (V3BookImageViewCustom)findViewById(ViewIds.COVER_IMAGE);
		actionLayout = (LinearLayout)findViewById(ViewIds.ACTION_LAYOUT);
	
	
		
		// Both buttons share clickListener, so both open the same menu.
		ImageView menuButton = (ImageView) findViewById(ViewIds.MENU_BUTTON);
		menuButton.setOnClickListener(clickListener);
		
		LinearLayout readButton = (LinearLayout) findViewById(ViewIds.ACTION_BUTTON);
		readButton.setOnClickListener(clickListener);
		
	}
	
	/**
	 * Fills the row from a ShopItemData. code takes getLinkUrl() and issueCode takes getItemCode(); the
	 * menu and its callbacks use both later. The title text comes from getTitle(), and the
	 * cover image is loaded from getImageUrl().
	 */
	public void bindData(ShopItemData data) {
		item = data;
		this.code = item.getLinkUrl();
	
		titleView.setText(item.getTitle());
		// A ShopItemData row has no subtitle. INVISIBLE keeps its space in the layout, unlike
		// GONE.
		subtitleView.setVisibility(View.INVISIBLE);
		issueCode = item.getItemCode();
		
		String priceText = item.getPriceText();
		
		// equals is case sensitive, so only the exact text FREE skips the trimming and the
		// separator.
		if (priceText.equals("FREE")) {
			priceView.setText(priceText);
		} else {
			// Cuts the price to at most two decimals, e.g. "129.5000" becomes "129.50", while "129.5"
			// stays as is.
			int index = priceText.indexOf(".");
			if (index != -1) {
				priceText = priceText.substring(0, Math.min(index+3, priceText.length()));
			}
			// Null and empty save text are treated alike, and then only the separator follows the
			// price.
			if (item.getSaveText() == null || item.getSaveText().isEmpty()) {
				priceView.setText(priceText + CartManager.getSeparator());
			} else {
				priceView.setText(priceText + CartManager.getSeparator() + data.getSaveText());
			}
		}
	
		
		// The rating comes from getRating(). The widget data classes return their rate there, and
		// SearchItemData returns 0.
		ratingBar.setRating((float)data.getRating());
		
		// Color names map to highlight styles: red 1, blue 2, yellow 3, green 4, and any other
		// non-null text 0. SearchItemData returns the empty string, so it gets style 0 with empty
		// text, while null clears the badge.
		if (item.getHighlightColor() != null) {
			if (item.getHighlightColor().equals("red")) {
				holder.cover.setHighlight(item.getHighlightText(), 1);
			} else if (item.getHighlightColor().equals("blue")) {
				holder.cover.setHighlight(item.getHighlightText(), 2);	
			} else if (item.getHighlightColor().equals("yellow")) {
				holder.cover.setHighlight(item.getHighlightText(), 3);
			} else if (item.getHighlightColor().equals("green")) {
				holder.cover.setHighlight(item.getHighlightText(), 4);
			} else {
				holder.cover.setHighlight(item.getHighlightText(), 0);
			}
		} else {
			holder.cover.clearHighlight();
		}
		
		
		
		
		// A reused row may still have a load running for its previous item. Cancelling it and
		// clearing the bitmap keeps the old cover from showing or arriving late.
		imageLoader.cancelDisplayTask(holder.cover);
		holder.cover.setImageBitmap(null);
		imageLoader.displayImage(item.getImageUrl(), holder.cover, displayOptions);
	}
	
	/**
	 * GONE also frees the rating's space in the layout.
	 */
	public void setRatingVisible(boolean visible) {
		if (visible) {
			ratingBar.setVisibility(View.VISIBLE);
		} else {
			ratingBar.setVisibility(View.GONE);
		}
	}
	
	
	public void setIndex(int index) {
		this.index = index;
		
	}
	
	/**
	 * Fills the row from a BookInfo. Once bookInfo is set, the menu callbacks pass it, or its
	 * code, in place of code. The row has no ShopItemData then, so item is cleared and the menu
	 * reads the BookInfo's code instead.
	 */
	public void bindBookInfo(BookInfo info, boolean owned) {
		bookInfo = info;
		item = null;
		this.code = info.getCode();
		
		titleView.setText(info.getMagazineName());
		subtitleView.setText(info.getIssueName());
	
		// Owned books show only Purchased and skip the price lookup.
		if (owned) {
			priceView.setText("Purchased");
		} else {
			// An empty parent code marks a standalone issue. Any other value shows the issue as
			// part of a bundle.
			if (info.getParentCode().isEmpty()) {
				// Only the first WEB_TH price is used, and an empty list shows FREE.
				List<PriceInfo> priceList = info.getSubListPricesByMethod("WEB_TH");
				if (priceList.size() != 0) {
					// Both prices are cut to int before they are compared. A print price of 99.9
					// and a WEB_TH price of 99.1 both become 99, so no saving is shown.
					int issuePrice = (int)info.getPrintListPrice();
					int price = (int)priceList.get(0).getPrice();
					String discountText = "";
					// For example, a print price of 120 and a WEB_TH price of 90 add " (Saved
					// 25%)". An equal or higher price adds nothing.
					if (price < issuePrice) {
						discountText = " (Saved " + String.valueOf(percentSaved((int)info.getPrintListPrice(), (int)priceList.get(0).getPrice()) + "%)");
					}
					priceView.setText(priceList.get(0).getPriceText() + discountText);	
				} else {
					priceView.setText("FREE");
				}
			} else {
				priceView.setText("Bundled " + info.getIssueName());
			}
		}
		
		imageLoader.cancelDisplayTask(holder.cover);
		holder.cover.setImageBitmap(null);
		imageLoader.displayImage(info.getCoverUrl(), holder.cover, displayOptions);
		
	}
	
	/**
	 * Gives the saving as a whole percent of magazinePrice, e.g. (120 - 90) * 100 / 120 = 25. The
	 * division is between ints, so the fraction is dropped: 90 and 60 give 3000 / 90 = 33.
	 */
	private int percentSaved(int magazinePrice, int issuePrice) {
		int divider = 100;
		
		int price = magazinePrice - issuePrice;
		int total = price * divider;
		
		return Math.round(total / magazinePrice);
	}
	
	
	/**
	 * Builds the action menu anchored on v and shows it. The first MenuItem arguments (0 read, 3
	 * buy, 5 download, 7 share, 8 wishlist, 9 gift, 10 buy now, 13 view library, 15 rate) are the
	 * same values that menuListener branches on.
	 */
	private void showMenu(View v) {
		// ===== create sub menu
		MenuItem closeMenu = new MenuItem(-1, 
				getContext().getResources().getString(
						StringIds.LABEL_CANCEL), 
				getResources().getDrawable(DrawableIds.ICON_CLOSE));

		String labelPurchase = "";
		// The label depends on purchaseType and the sample flag (a row bound from a BookInfo
		// counts as having none). Types 1 and 4 get buy or read/open, and types 2 and 3 get
		// purchase-audio or listen. Any other type leaves the label empty.
		if (item == null || item.isGetSample() == false) {
			if (purchaseType == 1) {
				labelPurchase = ActionLabels.LABEL_BUY;
			} else if (purchaseType == 2 || purchaseType == 3) {
				labelPurchase = ActionLabels.LABEL_PURCHASE_AUDIO;
			} else if (purchaseType == 4) {
				labelPurchase = ActionLabels.LABEL_BUY;
			}
		} else {
			if (purchaseType == 1) {
				labelPurchase = ActionLabels.LABEL_READ;
			} else if (purchaseType == 2 || purchaseType == 3) {
				labelPurchase = ActionLabels.LABEL_LISTEN;
			} else if (purchaseType == 4) {
				labelPurchase = ActionLabels.LABEL_OPEN;
			} 
		}
		MenuItem readMenu = new MenuItem(0, 
				labelPurchase, 
				getResources().getDrawable(DrawableIds.ICON_READ));
		
		MenuItem moreMenu = new MenuItem(1, 
				getContext().getString(
						StringIds.LABEL_MORE), 
				getResources().getDrawable(DrawableIds.ICON_MORE));
		
		MenuItem buyMenu;
		
		// The buy label depends on whether the session's login type equals the coin payment method
		// string.
		if (DialogManager.getInstance().getSession().getLoginType().equals(getResources().getString(StringIds.PAYMENT_METHOD_COIN))) {
			buyMenu = new MenuItem(3, 
					getContext().getString(
							StringIds.LABEL_BUY_WITH_COINS), 
							getResources().getDrawable(DrawableIds.ICON_BUY));
		} else {
			buyMenu = new MenuItem(3, 
					getContext().getString(
							StringIds.LABEL_BUY), 
							getResources().getDrawable(DrawableIds.ICON_BUY));	
		}
		
		
		// Ownership is looked up by purchaseType, issueCode and the signed-in user's id. It
		// chooses between the download and buy entries and the view-library entry, and it decides
		// whether the free request runs.
		boolean isOwner = UsageStorageManager.getInstance2().isAvailableOnLibrary2(getContext(), purchaseType, issueCode, MelnevexMeService.getInstance().getSession().getAccount().getUserId());
		
		
		final MenuItem shareMenu = new MenuItem(7, 
				getContext().getString(
						StringIds.LABEL_SHARE), 
				getResources().getDrawable(DrawableIds.ICON_SHARE));
		
		MenuItem wishListMenu = new MenuItem(8,
				getContext().getString(
						StringIds.LABEL_WISHLIST), 
				getResources().getDrawable(DrawableIds.ICON_WISHLIST));
		
		MenuItem giftMenu = new MenuItem(9,
				getContext().getString(
						StringIds.LABEL_GIFT), 
				getResources().getDrawable(DrawableIds.ICON_GIFT));
		
		MenuItem buyNowMenu = new MenuItem(10,
				getContext().getString(
						StringIds.LABEL_BUY_NOW), 
				getResources().getDrawable(DrawableIds.ICON_BUY_NOW));
		
		MenuItem rateMenu = new MenuItem(15, 
				getContext().getString(
						StringIds.LABEL_RATE), 
				getResources().getDrawable(DrawableIds.ICON_RATE));
		
		
		// The More entry opens these as a sub-menu, with Cancel first.
		List<MenuItem> subMenuItems = new ArrayList<MenuItem>();
		subMenuItems.add(closeMenu);
		
		
		
		subMenuItems.add(shareMenu);
		subMenuItems.add(wishListMenu);
		subMenuItems.add(giftMenu);
		subMenuItems.add(buyNowMenu);
		subMenuItems.add(rateMenu);
		
		moreMenu.setSubItems(subMenuItems);
		
		
		ActionMenu actionMenu = new ActionMenu(getContext(), 
				1, 
				LayoutIds.ACTION_MENU_LAYOUT);
		
		// itemList goes to setItems and show before any entry is added. The entries below are
		// added to this same list.
		List<MenuItem> itemList = new ArrayList<MenuItem>();
		
		actionMenu.setAnimated(false);	
		actionMenu.setOnActionListener(menuListener);	
		actionMenu.setItems(itemList);
		actionMenu.show(v);
		
		// Non-owners get download, read and buy. Outside coin login, the callback also receives
		// code and the menu through onShowOptions.
		if (isOwner == false) {
			MenuItem downloadMenu = new MenuItem(5, 
					getContext().getString(
							StringIds.LABEL_DOWNLOAD), 
					getResources().getDrawable(DrawableIds.ICON_DOWNLOAD));	
			
			itemList.add(downloadMenu);
			itemList.add(readMenu);
			itemList.add(buyMenu);
			
			if (DialogManager.getInstance().getSession().getLoginType().equals(getResources().getString(StringIds.PAYMENT_METHOD_COIN)) == false) {
				if (callback != null) {
					callback.onShowOptions(code, actionMenu);
				}
			}
		} else {
			// Owners get a view-library entry, which reuses the download icon, in place of
			// download and buy.
			MenuItem viewMenu = new MenuItem(13, 
					getContext().getString(
							StringIds.LABEL_VIEW_LIBRARY), 
					getResources().getDrawable(DrawableIds.ICON_DOWNLOAD));
			
			itemList.add(viewMenu);
			
			// Owners get the read item unless getItemType() is 1.
			if (item == null || item.getItemType() != 1) {
				itemList.add(readMenu);
			}
		}
		
		// Only non-owners trigger the free-access request. It uses the item code, or the BookInfo
		// code for a row bound with bindBookInfo.
		if (!isOwner) {
			requestMelnevexMeFree(item == null ? bookInfo.getCode() : item.getItemCode(), new RequestListener() {
				@Override
				public void onRequestSuccess(Object result) {
					handleResult((ObMeFreeRequestResult) result);
				}

				@Override
				public void onRequestFailure(SpiceException spiceException) {
				}

				public void handleResult(ObMeFreeRequestResult result) {
				}

			});
		}
		// More is added last in every case, after the ownership entries.
		itemList.add(moreMenu);
		
		
	}
	
	/**
	 * Maps the chosen action to the callback or a dialog. Every action except 12 and 13 needs a
	 * non-null callback to do anything beyond its login check.
	 */
	private ActionMenu.OnActionListener menuListener = new ActionMenu.OnActionListener() {
		@Override
		public void onAction(ActionMenu menu, int menuIndex, int actionIndex, List<MenuItem> items) {
			// Actions 0 and 6 read for type 1 after a login check, listen for types 2 and 3, and
			// do nothing for other types.
			if (actionIndex == 0 || actionIndex == 6) {
				if (callback == null) {
					return;
				}
				if (purchaseType == 1) {
					if (MelnevexMeService.getInstance().getSession().isLoggedIn() == false) {
						Toast.makeText(getContext(), "Please login first.", Toast.LENGTH_SHORT).show();
						DialogManager.getInstance().getSession().setLoginRequired(false);
						
						return;
					}
					
					callback.onRead(code);
					
				} else if (purchaseType == 2 || purchaseType == 3) {
					callback.onListen(code);
					
				} 
				
				
			} else if (actionIndex == 3) {
				if (MelnevexMeService.getInstance().getSession().isLoggedIn() == false) {
					Toast.makeText(getContext(), getResources().getString(StringIds.LOGIN_REQUIRED), Toast.LENGTH_SHORT).show();
					DialogManager.getInstance().getSession().setLoginRequired(false);
					
					return;
				}
				
				if (callback != null) {
					// Action 3 covers both buy and preview, and the entry's title tells them
					// apart. The title must equal ActionLabels.LABEL_PREVIEW exactly for a
					// preview; menuIndex indexes the list the menu passes back.
					if (items.get(menuIndex).getTitle().equals(ActionLabels.LABEL_PREVIEW)) {
						if (bookInfo == null) {
							callback.onPreview(code, menu);
						} else {
							callback.onPreview(bookInfo.getCode(), menu);
						}
					} else {
						if (bookInfo == null) {
							callback.onBuy(code, menu, index);
						} else {
							callback.onBuy(bookInfo.getCode(), menu, index);
						}
					}
				}
				
			} else if (actionIndex == 1) {
				if (callback == null) {
					return;
				}
				
				
			} else if (actionIndex == 5) {
				// Download needs a signed-in user and always passes code. For a BookInfo row, code
				// already holds the BookInfo code.
				if (MelnevexMeService.getInstance().getSession().isLoggedIn() == false) {
					Toast.makeText(getContext(), getResources().getString(StringIds.LOGIN_REQUIRED), Toast.LENGTH_SHORT).show();
					DialogManager.getInstance().getSession().setLoginRequired(false);
					
					return;
				}
				
				if (callback != null) {
					callback.onDownload(code);
				}	
				
			} else if (actionIndex == 7) {
				// The share dialog is attached to FragmentTabs.instance. It opens only when a
				// callback exists, although the callback itself is not called.
				if (callback != null) {
					if (bookInfo == null) {
						new MeShareDialog(FragmentTabs.instance).show(getResources().getString(StringIds.LABEL_SHARE), code, purchaseType);
					} else {
						new MeShareDialog(FragmentTabs.instance).show(getResources().getString(StringIds.LABEL_SHARE), bookInfo.getCode(), purchaseType);
					}
				}
			} else if (actionIndex == 8) {
				if (callback != null) {
					// Wishlist, gift, buy now and rate pass the whole BookInfo when one is bound
					// and the code string otherwise, so the listener takes both forms.
					if (bookInfo == null) {
						callback.onAddToWishlist(code);
					} else {
						callback.onAddToWishlist(bookInfo);
					}
				
				}	
			}else if (actionIndex == 9) {
				if (callback != null) {
					if (bookInfo == null) {
						callback.onGift(code);
					} else {
						callback.onGift(bookInfo);
					}
				}	
			}else if (actionIndex == 10) {
				if (callback != null) {
					if (bookInfo == null) {
						callback.onBuyNow(code);
					} else {
						callback.onBuyNow(bookInfo);
					}
				}	
			}else if (actionIndex == 15) {
				if (callback != null) {
					if (bookInfo == null) {
						callback.onRate(code);
					} else {
						callback.onRate(bookInfo);
					}
					
				}
			}
			
			else if (actionIndex == 12) {
				// Action 12 only shows the generic error dialog.
				DialogManager.getInstance().getSession().showInfoDialog(getContext().getResources().getString(StringIds.TITLE_ERROR),
						getResources().getString(StringIds.MESSAGE_ERROR));
			}
			else if (actionIndex == 13) {
				// Looks up the library record for issueCode under the AppContext user. Inside this
				// branch the local item hides the field item, and a missing record shows the error
				// dialog instead.
				UserLibraryInfo item = OrmUserLibraryDatabaseManager.getInstance(getContext(), AppContext.getInstance().getSession().getUserId()).getUserLibraryInfoByIssueCode(issueCode);
			
				if (item != null) {
					final OpenIssueDialog dialog = new OpenIssueDialog(getContext());
					// The open-issue dialog ignores touches outside it and receives the record's
					// mature-content flag.
					dialog.setCanceledOnTouchOutside(false);
					
					dialog.open(FragmentTabs.instance, item, item.isMatureContent());
				} else {
					DialogManager.getInstance().getSession().showInfoDialog(getResources().getString(StringIds.TITLE_ERROR),
							getResources().getString(StringIds.MESSAGE_ERROR));
				}
			}
			
			
		}


		
	};
	
	/**
	 * Returns at once unless PaymentMethods.selectedMethod equals the PAYMENT_METHOD_NAME string.
	 * In that case the listener is never called.
	 */
	public void requestMelnevexMeFree(String issueCode, RequestListener<ObMeFreeRequestResult> requestListener) {
		if (!FragmentTabs.instance.getResources().getString(StringIds.PAYMENT_METHOD_NAME).equals(PaymentMethods.selectedMethod)) {
			return;
		}
		
		com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance().requestGetMelnevexMeFree(issueCode);
		// The cache key ends with issueCode, so each issue keeps its own cached result. The third
		// argument is the cache expiry duration that RoboSpice's execute takes.
		spiceManager.execute(request, "key_is_can_jump_to_melnevex_me" + issueCode, CartManager.Timeouts.SESSION_TIMEOUT_MS, requestListener);		
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignore repeated clicks within one second
			if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
				return;
			}
			// The time is stored only for accepted clicks. Because both buttons share it, a tap on
			// either one blocks the other for 1000 ms.
			lastClickTime = SystemClock.elapsedRealtime();
			if (v.getId() == ViewIds.MENU_BUTTON) {
				showMenu(v);
			} else if (v.getId() == ViewIds.ACTION_BUTTON) { 
				// The action button anchors the menu on the menu button, so both taps open it in
				// the same place.
				ImageView menuButton = (ImageView) findViewById(ViewIds.MENU_BUTTON);
				showMenu(menuButton);
			} 
		}
	};

}
