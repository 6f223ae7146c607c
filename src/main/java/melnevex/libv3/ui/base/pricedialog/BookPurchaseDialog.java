/*
 * Shows the shopping cart as a full-screen dialog: a list of cart entries with cover, names and
 * price, an item count, a total with tax and an optional special message, all read from the static
 * lists in CartManager. Creating the view binds these widgets, builds the list adapter, attaches
 * it and, when price checking is on, sends the cart codes to the bill service. Removing an entry
 * asks for confirmation, changes CartManager and redraws the header and list through refreshViews.
 * Paying either starts the single configured payment method or lets the user pick one, then hands
 * off to PurchaseHandler, which dismisses this dialog once payment starts.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.data.PaysbuyRequestInfo;
import melnevex.lib.ookbeeme.service.MemberService;
import melnevex.lib.ookbeeme.service.store.api.StoreApi;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.ui.dialog.ToastHelper;
import melnevex.lib.v3.app.AppController;
import melnevex.libv3.ImageOptions;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.PurchaseCompleteListener;
import melnevex.libv3.listener.PurchaseResultListener;
import melnevex.libv3.older.PurchaseHandler;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.utilities.StringUtils;
import com.shop.CartManager;

public class BookPurchaseDialog extends DialogFragment {

	private ListView listView;
	/**
	 * Created empty and with getCount overridden, so rows come from CartManager's lists rather
	 * than the adapter's own storage.
	 */
	private ArrayAdapter<PriceInfo> priceAdapter;
	private FragmentActivity activity;
	private View rootView;
	private TextView totalPriceText;
	private TextView priceCountText;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	/**
	 * Passed in by the caller; used for the price request and shared with each PurchaseHandler
	 * this dialog creates.
	 */
	private com.octo.android.robospice.SpiceManager spiceManager;

	public BookPurchaseDialog(FragmentActivity activity,
			com.octo.android.robospice.SpiceManager spiceManager) {
		imageLoader = ImageLoader.getInstance();
		imageOptions = ImageOptions.getDefaultOptions();
		this.activity = activity;
		this.spiceManager = spiceManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Holo themes only exist from Honeycomb on, so older devices get the plain dialog
		// theme; both branches drop the frame.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		} else {
			setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(ResourceIds.LayoutIds.priceDialog, null, false);
		// bindViews must run before setupList: it creates priceAdapter, and setupList attaches
		// whatever priceAdapter holds, so the other order would attach null.
		bindViews();
		setupList();

		fetchPrices();

		return rootView;
	}

	/**
	 * Does nothing unless PaymentMethods.priceCheckEnabled is set, and sends an empty token for a
	 * guest session. Example: a cart holding a book with code A and an item of another type with
	 * head code H and code B sends the codes A, H, B in that order.
	 */
	private void fetchPrices() {
		if (PaymentMethods.priceCheckEnabled) {
			String tokenKey = "";
			if(MemberService.getInstance().getSession().isLoggedIn()){
				tokenKey = MemberService.getInstance().getSession().getUser().getToken().getValue();
			}
			List<String> codes = new ArrayList<String>();
			// Books send their own code, other items send the head code and their own code
			for (BookInfo book : CartManager.bookItems) {
				// The type test ignores case, so "Book" or "BOOK" also count as books; any other
				// type adds two codes.
				if (book.getType().toLowerCase().equals("book")) {
					codes.add(book.getCode());
				} else {
					codes.add(book.getHeadCode());
					codes.add(book.getCode());
				}
			}

			String[] bookCodes = codes.toArray(new String[codes.size()]);
			com.octo.android.robospice.request.SpiceRequest<Object> priceRequest =
					StoreApi
							.getInstance()
							.getBillService()
							.requestViewBills(
									bookCodes,tokenKey);
			executePriceRequest(priceRequest);
		}

	}

	/**
	 * Runs the bill request through the spiceManager passed to the constructor.
	 */
	private void executePriceRequest(com.octo.android.robospice.request.SpiceRequest<Object> request) {
		spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener<Object>() {
			@Override
			public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException arg0) {
			}

			@Override
			public void onRequestSuccess(Object arg0) {
			}
		});
	}

	/**
	 * Always two decimals, using the default locale's separator: 12.5 gives "12.50" and 3 gives
	 * "3.00"; DecimalFormat rounds half-even, so 0.125 gives "0.12".
	 */
	private String formatPrice(double price) {
		DecimalFormat formatter = new DecimalFormat("0.00");
		return formatter.format(price);
	}

	/**
	 * Fills the header from CartManager and builds the row adapter. It reads the currency of
	 * priceItems.get(0), so it expects at least one price item when the view is created. Example:
	 * with three items the count reads the cart label, then " (3", the plural word and ") : ".
	 */
	private void bindViews() {
		listView = (ListView) rootView.findViewById(ResourceIds.ViewIds.priceList);
		totalPriceText = (TextView) rootView.findViewById(ResourceIds.ViewIds.totalPriceText);

		priceCountText = (TextView) rootView.findViewById(ResourceIds.ViewIds.itemCountText);

		int size = CartManager.priceItems.size();
		if (size == 1) {
			priceCountText.setText(getActivity().getString(
					ResourceIds.StringIds.cartItemsLabel)
					+ " ("
					+ String.valueOf(size)
					+ getActivity().getString(
							ResourceIds.StringIds.itemSingular)
					+ ") : ");
		} else {
			priceCountText.setText(getActivity().getString(
					ResourceIds.StringIds.cartItemsLabel)
					+ " ("
					+ String.valueOf(size)
					+ getActivity().getString(ResourceIds.StringIds.itemPlural)
					+ ") : ");
		}

		// The label is hidden only when this resource string is empty; otherwise it shows the
		// string, the value of CartManager.getPercentOfTotal(6) with two decimals and the first
		// item's currency inside a font tag rendered by Html.fromHtml.
		String specialMessage = AppController.getInstance().getContext().getResources()
				.getString(ResourceIds.StringIds.specialMessage);

		TextView specialMessageLabel = (TextView) rootView
				.findViewById(ResourceIds.ViewIds.specialMessageText);

		if (specialMessage == null || !(specialMessage.isEmpty())) {
			specialMessageLabel
					.setText(Html.fromHtml("<font color='-65536'>"
							+ specialMessage
							+ " "
							+ String
									.format("%.02f",
											CartManager
													.getPercentOfTotal(6))
							+ CartManager.priceItems.get(0).getCurrencyCode()
							+ "</font>"));
			specialMessageLabel.setVisibility(View.VISIBLE);
		} else {
			specialMessageLabel.setVisibility(View.GONE);
		}
		// The currency of the first price item stands for the whole cart: a total of 250.5 in USD
		// reads "250.50 USD".
		totalPriceText.setText(formatPrice(CartManager.getTotalWithTax()) + " "
				+ CartManager.priceItems.get(0).getCurrencyCode());

		((ImageView) rootView.findViewById(ResourceIds.ViewIds.closeButton)).setOnClickListener(
				buttonClickListener);
		((Button) rootView.findViewById(ResourceIds.ViewIds.payButton)).setOnClickListener(
				buttonClickListener);

		// Row i is drawn from bookItems, itemNames and priceItems at the same index while getCount
		// uses priceItems alone, so the three lists must keep the same length and order.
		priceAdapter = new ArrayAdapter<PriceInfo>(activity, 0) {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// Rows are recycled: a new one is inflated only when the list has none to reuse.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) this.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(
							ResourceIds.LayoutIds.priceListItem, null, true);
				}

				TextView magazineNameText = (TextView) convertView
						.findViewById(ResourceIds.ViewIds.magazineNameText);
				TextView priceText = (TextView) convertView
						.findViewById(ResourceIds.ViewIds.priceText);
				TextView bookNameText = (TextView) convertView
						.findViewById(ResourceIds.ViewIds.itemNameText);
				ImageView imageView = (ImageView) convertView
						.findViewById(ResourceIds.ViewIds.coverImage);
				String magazineName = CartManager.bookItems
						.get(position).getMagazineName();

				magazineNameText.setText(magazineName);
				bookNameText
						.setText(CartManager.itemNames.get(position));

				priceText.setText(CartManager.priceItems
						.get(position).getPriceText());

				// A recycled row may still be loading or showing the previous row's cover;
				// cancelling and clearing first keeps that image from landing on this row.
				imageLoader.cancelDisplayTask(imageView);
				imageView.setImageBitmap(null);
				imageLoader.displayImage(
						CartManager.bookItems
								.get(position).getCoverUrl(),
						imageView, imageOptions);

				View removeBtn = convertView
						.findViewById(ResourceIds.ViewIds.removeButton);
				// The listener captures this row's position and is replaced each time the row is
				// rebound, so a recycled view removes the entry it shows now.
				removeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmRemoveItem(position);

					}
				});

				return convertView;
			}

			@Override
			public int getCount() {
				return CartManager.priceItems.size();
			}
		};

	}

	/**
	 * Removes the entry only after the positive button; the negative button leaves the cart as it
	 * is. The row position is also the index into CartManager's lists.
	 */
	private void confirmRemoveItem(final int position) {
		String message = StringUtils.getString(getActivity(),
				ResourceIds.StringIds.removeItemMessage);
		AlertDialogs.showConfirm(activity, true,
				getActivity().getString(ResourceIds.StringIds.removeItemTitle),
				message,
				getActivity().getString(ResourceIds.StringIds.confirm),
				getActivity().getString(ResourceIds.StringIds.cancel), true, true,
				new AlertDialogs.OnPositiveListener() {
					@Override
					public void onClick() {
						CartManager.removeItem(position);
						// Must follow removeItem so the count, total and list reflect the shorter
						// cart.
						refreshViews();

					}
				}, new AlertDialogs.OnNegativeListener() {
					@Override
					public void onClick() {
					}
				});
	}

	/**
	 * Redraws the header from CartManager after a change. With items left it writes the count,
	 * special message and total as bindViews does, but with a space before the unit word; with
	 * none it shows the empty-cart string, blanks the total and leaves the special message label
	 * as it was.
	 */
	private void refreshViews() {
		int size = CartManager.priceItems.size();
		if (size != 0) {
			if (size == 1) {
				priceCountText.setText(getActivity().getString(
						ResourceIds.StringIds.cartItemsLabel)
						+ "("
						+ String.valueOf(size)
						+ " "
						+ StringUtils.getString(getActivity(),
								ResourceIds.StringIds.itemSingular)
						+ ") : ");
			} else {
				priceCountText.setText(getActivity().getString(
						ResourceIds.StringIds.cartItemsLabel)
						+ "("
						+ String.valueOf(size)
						+ " "
						+ StringUtils.getString(getActivity(),
								ResourceIds.StringIds.itemPlural)
						+ ") : ");
			}

			String specialMessage = AppController.getInstance().getContext().getResources()
					.getString(ResourceIds.StringIds.specialMessage);

			TextView specialMessageLabel = (TextView) rootView
					.findViewById(ResourceIds.ViewIds.specialMessageText);

			if (specialMessage == null || !(specialMessage.isEmpty())) {
				specialMessageLabel
						.setText(Html.fromHtml("<font color='-65536'>"
								+ specialMessage
								+ " "
								+ String
										.format("%.02f",
												CartManager
														.getPercentOfTotal(6))
								+ CartManager.priceItems.get(0)
										.getCurrencyCode() + "</font>"));
				specialMessageLabel.setVisibility(View.VISIBLE);
			}else{
				specialMessageLabel.setVisibility(View.GONE);
			}
			
			totalPriceText.setText(formatPrice(CartManager.getTotalWithTax())
					+ " "
					+ CartManager.priceItems.get(0).getCurrencyCode());
		} else {
			priceCountText.setText(StringUtils.getString(getActivity(),
					ResourceIds.StringIds.cartEmpty));
			totalPriceText.setText("");
		}

		// Makes the list call getCount again, so the removed row disappears and later rows shift
		// up.
		priceAdapter.notifyDataSetChanged();

	}

	private void setupList() {
		listView.setAdapter(priceAdapter);
		// The divider height is in pixels, not dp.
		listView.setDividerHeight(2);

	}

	/**
	 * Shared by the close and pay buttons, which it tells apart by view id.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == ResourceIds.ViewIds.removeButton) {
				onSubmitClicked();
			} else if (v.getId() == ResourceIds.ViewIds.closeButton) {
				dismiss();
			} else if (v.getId() == ResourceIds.ViewIds.payButton) {
				onPayClicked();
			}

		}
	};
	private PurchaseResultListener paymentListener = new PurchaseResultListener() {
		@Override
		public void onAddedToCart() {
		}

		@Override
		public void onMagazinePurchased() {
		}

		@Override
		public void onAlreadyPurchased() {
		}

		@Override
		public void onBookPurchased() {
		}

		@Override
		public void onClaimSuccess() {
		}
	};
	private PurchaseCompleteListener dismissListener = new PurchaseCompleteListener() {
		@Override
		public void onPaymentStarted() {
			// Dismiss on a later pass of the main loop
            final Handler handler = new Handler();
            // The Handler built above belongs to the looper of the thread that calls
            // onPaymentStarted, so the dismissal runs there after the current work finishes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any exception from dismiss is caught and dropped, so a dialog that can no
                    // longer be dismissed does not break the payment flow.
                    try {
                        dismiss();
                    }catch (Exception ex){
                    }

            }
        });
	}};

	/**
	 * An empty cart only shows a toast. With exactly one configured method, payment starts at once
	 * with index 0; with more, a list dialog offers them and its click index maps straight back
	 * into PaymentMethods.methods.
	 */
	private void onPayClicked() {
		if (CartManager.priceItems.isEmpty()) {
			ToastHelper.show(activity, 
					StringUtils.getString(getActivity(), 
							ResourceIds.StringIds.cartEmpty), Toast.LENGTH_SHORT);
		} else {
			final PaymentMethods.PaymentMethod[] methods = PaymentMethods.methods;

			if (methods.length == 1) {
				startPayment(0);
			} else {
				ArrayAdapter<PaymentMethods.PaymentMethod> adapter = new ArrayAdapter<PaymentMethods.PaymentMethod>(
						activity,
						android.R.layout.select_dialog_item,
						android.R.id.text1, methods) {
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView,
								parent);

						TextView textView = (TextView) view
								.findViewById(android.R.id.text1);

						// Only methods with a non-zero icon resource get an icon, sized 48dp by
						// 30dp: at density 2.0, 30 * 2 + 0.5 = 60.5 truncates to 60 px and 48
						// gives 96 px, the added 0.5 rounding to nearest.
						if (methods[position].iconRes != 0) {
							int dp30 = (int) (30 * activity.getResources()
									.getDisplayMetrics().density + 0.5f);// 30dp
							int dp48 = (int) (48 * activity.getResources()
									.getDisplayMetrics().density + 0.5f);// 48dp

							Drawable d = activity.getResources().getDrawable(
									methods[position].iconRes);
							// setCompoundDrawables draws a drawable at its own bounds, so the size
							// has to be set before it is attached.
							d.setBounds(0, 0, dp48, dp30);

							textView.setCompoundDrawables(d, null, null, null);
						}

						// setTextSize(float) uses sp; the 5dp padding below works out to 10 px at
						// density 2.0.
						textView.setTextSize(14);
						textView.setCompoundDrawablePadding((int) (5 * activity
								.getResources().getDisplayMetrics().density + 0.5f));
						// 5dp

						return view;
					};
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				LayoutInflater layoutInflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = layoutInflater.inflate(
						ResourceIds.LayoutIds.paymentMethodTitle, null);

				TextView message = (TextView) view
						.findViewById(ResourceIds.ViewIds.paymentMessageText);
				// The title message is drawn at 10sp on a phone and at 14sp on a tablet.
				if (!CartManager.isTablet) {
					message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				} else {
					message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}
				String paymentMessageCheckString = StringUtils
						.getString(getActivity(),
								ResourceIds.StringIds.paymentMessage);
				// An empty payment message hides the title text entirely.
				if (paymentMessageCheckString.isEmpty()) {
					message.setVisibility(View.GONE);
				} else {
					String paymentMessage = "<font color='-65536'>"
							+ paymentMessageCheckString + "</font>";
					message.setText(Html.fromHtml(paymentMessage));

					// setPadding takes pixels, so these 30 are not scaled by screen density.
					int padding = 30;
					message.setPadding(padding, padding, padding, padding);
					message.setVisibility(View.VISIBLE);
				}

				builder.setCustomTitle(view);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startPayment(which);
					}
				});

				AlertDialog paymethodDialog = builder.create();
				paymethodDialog.show();
			}
		}
	}

	/**
	 * Maps the method's type code to a channel constant: 102, 104, 108, 110 and 111 use
	 * METHOD_CREDIT_CARD, 101 and 103 METHOD_COUNTER_SERVICE, 105 to 107 METHOD_SMART_AIRTIME,
	 * while 109 and 112 each have their own channel; any other code starts nothing. Each purchase
	 * reports to paymentListener and calls dismissListener when payment starts.
	 */
	private void startPayment(int index) {
		int method = PaymentMethods.methods[index].type;
		// A new PurchaseHandler is made on each call, sharing this dialog's activity and
		// spiceManager.
		PurchaseHandler purchaseHandler = new PurchaseHandler(activity, spiceManager);

		purchaseHandler.setResultListener(paymentListener);

		if (method == 102) { 
			purchaseHandler.startPurchase(method,
					PaysbuyRequestInfo.METHOD_CREDIT_CARD, dismissListener);											 
		} else if (method == 101) { 
			purchaseHandler.startPurchase(method,
					PaysbuyRequestInfo.METHOD_COUNTER_SERVICE, dismissListener);														
		} else if (method == 104) {
			purchaseHandler.startPurchase(method,
					PaysbuyRequestInfo.METHOD_CREDIT_CARD, dismissListener);					 
		} else if (method == 103) {
			purchaseHandler.startPurchase(method,
					PaysbuyRequestInfo.METHOD_COUNTER_SERVICE, dismissListener);																
		
		}else if (method == 109) {

			purchaseHandler.startPurchase(method,
					PaysbuyRequestInfo.METHOD_PAYPAL, dismissListener);													

		} else if (method == 105
				|| method == 106
				|| method == 107) {

			purchaseHandler.startPurchase(method,
					PaysbuyRequestInfo.METHOD_SMART_AIRTIME, dismissListener);						
		} else if (method == 108) {
 
			purchaseHandler.startPurchase(method,
					PaysbuyRequestInfo.METHOD_CREDIT_CARD, dismissListener);	
		} else if (method == 111) {
			purchaseHandler.startPurchase(method,
					PaysbuyRequestInfo.METHOD_CREDIT_CARD, dismissListener);
		}else if(method == 110){
			purchaseHandler.startPurchase(method, PaysbuyRequestInfo.METHOD_CREDIT_CARD, dismissListener);
		}else if(method == 112){
			purchaseHandler.startPurchase(method, PaysbuyRequestInfo.METHOD_MALAYSIA_IPAY, dismissListener);
		} 
		
		
	
	}

	private void onSubmitClicked() {
	}
}
