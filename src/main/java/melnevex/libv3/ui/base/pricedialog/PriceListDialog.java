/*
 * Shows a purchase dialog that lists every price option for one book, magazine or newspaper issue,
 * or for one audio item, and routes the chosen option into the matching purchase flow. A
 * constructor fills the member and non-member price lists, and onCreateView binds the views.
 * bindData then builds one of two adapters: the issue list appends subscription rows after the
 * single-issue rows, while the audio list shows only its own prices. The buy buttons go through an
 * owned check, an optional mature-content prompt, a Google Play check, a PurchaseHandler or a free
 * add-to-library request. Completion then comes back through purchaseListener or a status listener
 * into the result dialogs and the PurchaseCallback. The row lists, dialogType, singleItemCount and
 * the host activity are state shared by all of these steps.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.shop.CartManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.lib.app.AppContext;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.core.AppEvent;
import melnevex.lib.core.EventBus;
import melnevex.lib.core.TrackingActivity;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.ServiceRequestManager;
import melnevex.lib.ookbeeme.service.MeService;
import melnevex.lib.ookbeeme.service.model.MeResponse;
import melnevex.lib.ookbeeme.service.model.LibraryItem;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.ui.alert.DialogHelper;
import melnevex.lib.v3.audio.AudioLauncher;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.data.adapter.pricedialog.AudioPriceDialogInfo;
import melnevex.lib.v3.util.ItemTypeUtils;
import melnevex.lib.v3.util.MatureContent;
import melnevex.libv3.ImageOptions;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.PurchaseResultListener;
import melnevex.libv3.PurchaseCallback;
import melnevex.libv3.PurchaseListener;
import melnevex.libv3.older.PurchaseHandler;
import melnevex.libv3.older.PurchaseStatusListener;
import melnevex.libv3.service.play.billing.BuyActivity;
import melnevex.libv3.service.shop.AutoSubscriptionsInfo;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.BookInfoRequestResult;
import melnevex.libv3.service.shop.CanPurchaseProductGooglePlayRequestResult;
import melnevex.libv3.service.shop.MagazineInfo;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.ObMeFreeRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.shelf.LibraryShelfFragment;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.utilities.MeShareDialog;
import melnevex.libv3.utilities.ResourceHelper;
import melnevex.libv3.utilities.UsageStorageManager;

/**
 * A DialogFragment built with non-default constructors; every list and manager it uses is handed
 * in through one of the two constructors below, not restored from arguments.
 */
public class PriceListDialog extends DialogFragment {

    private final String logTag = "ViewListPriceDialog ";

    /**
     * Context for toasts, alerts and purchase handlers; the mature-content callbacks swap it for
     * FragmentTabs.instance when it is null or finishing.
     */
    private Activity hostActivity;

    private View rootView;
    private SpiceManager spiceManager;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = ImageOptions.getDefaultOptions();

    /**
     * 1 book, 2 magazine, 3 newspaper as passed to show(); the audio constructor always sets 4,
     * and bindData, purchaseItem and the tracking code branch on this value.
     */
    private int dialogType;
    /**
     * Chooses whether visiblePrices is filled from memberPrices or normalPrices, and whether test
     * subscription prices are shown.
     */
    private boolean isMember;
    /**
     * Set by purchaseMagazine before the handler runs, so showPurchaseResult can pick the
     * subscription message and tracker instead of the single-issue ones.
     */
    private boolean subscriptionSelected;
    /**
     * Set when addSubscriptionItems takes its rows from getSubListSubscriptions, so
     * purchaseMagazine searches the same list when matching a purchase code.
     */
    private boolean useSubListSubscriptions;
    /**
     * Number of single-issue rows at the head of visiblePrices; any position at or above it is a
     * subscription row.
     */
    private int singleItemCount;
    /**
     * May be null: the book path of show() and a failed magazine request both pass null, and
     * addSubscriptionItems then adds no subscription rows.
     */
    private MagazineRequestResult magazineResult;

    private ImageView coverImage;
    private ImageView melnevexMeIcon;
    private TextView subtitleText;
    private TextView titleText;
    /**
     * When false, buy buttons skip checkMatureAndPurchase and call purchaseItem directly.
     */
    private boolean confirmEnabled = true;

    private ListView priceList;
    /**
     * Only ever reset to null in the shown code; getView compares rows to it by reference to draw
     * the selected state.
     */
    private PriceInfo selectedPrice;

    /**
     * Row titles with savings text, kept index-aligned with visiblePrices so a list position reads
     * both lists.
     */
    private ArrayList<String> displayTitles = new ArrayList<String>();
    /**
     * Titles without savings text, at the same indexes, passed to the purchase handlers as the
     * item name.
     */
    private ArrayList<String> plainTitles = new ArrayList<>();

    private List<PriceInfo> normalPrices = new ArrayList<PriceInfo>();
    private List<PriceInfo> memberPrices = new ArrayList<PriceInfo>();
    /**
     * The rows actually shown: the member or normal prices, then any subscription prices, in list
     * order.
     */
    private List<PriceInfo> visiblePrices = new ArrayList<PriceInfo>();
    private List<BookInfo> bookItems = new ArrayList<BookInfo>();
    private List<AudioPriceDialogInfo> audioItems = new ArrayList<>();

    /**
     * The element type is never used; both adapters override getCount and getView and read the
     * shared lists instead of adapter items.
     */
    private ArrayAdapter<MagazineRequestResult> adapter;

    /**
     * Receives completion, alert-confirm and show-purchase-options events; each use checks it for
     * null, so leaving it unset only skips those notifications.
     */
    private PurchaseCallback callback;

    private ServiceRequestManager requestManager;
    private FragmentManager fragmentManager;
    private LibraryItem audioInfo;
    private AudioPriceDialogInfo audioPrice;

    /**
     * Only the audio constructor sets this, so it stays false for dialogs built with the book
     * constructor.
     */
    private boolean googlePlayEnabled;

    public void setCallback(PurchaseCallback callback) {
        this.callback = callback;
    }

    /**
     * PurchaseListener is stored in the same field as setCallback, so whichever setter runs last
     * wins.
     */
    public void setPurchaseListener(PurchaseListener listener) {
        this.callback = listener;
    }

    /**
     * Book, magazine and newspaper dialog; copies the item list and orders both price lists with
     * sortAisFirst so AIS options appear at the top of the rows.
     */
    public PriceListDialog(
        Activity context,
        List<BookInfo> items,
        int dialogType,
        boolean isMember,
        MagazineRequestResult magazineRequest,
        List<PriceInfo> memberPrices,
        List<PriceInfo> normalPrices,
        SpiceManager spiceManager,
        FragmentManager fragmentManager
    ) {
        this.hostActivity = context;

        bookItems.clear();
        bookItems.addAll(items);
        this.dialogType = dialogType;
        this.isMember = isMember;
        this.magazineResult = magazineRequest;
        this.memberPrices.clear();
        this.memberPrices.addAll(sortAisFirst(memberPrices));
        this.normalPrices.clear();
        this.normalPrices.addAll(sortAisFirst(normalPrices));
        this.spiceManager = spiceManager;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Audio dialog: builds its own price lists from the single audio item and wraps the item in a
     * BookInfo so the shared views and alerts can read a title, code, author and cover.
     */
    public PriceListDialog(
        Activity hostActivity,
        AudioPriceDialogInfo audioItem,
        boolean isMember,
        ServiceRequestManager meRequestManager,
        FragmentManager supportFragmentManager,
        LibraryItem audioInfo,
        boolean googlePlayEnabled
    ) {
        this.googlePlayEnabled = googlePlayEnabled;
        this.audioInfo = audioInfo;
        normalPrices.clear();
        memberPrices.clear();
        audioItems.clear();
        this.dialogType = 4;
        this.hostActivity = hostActivity;
        audioItems.add(audioItem);
        this.isMember = isMember;
        this.requestManager = meRequestManager;
        this.fragmentManager = supportFragmentManager;
        audioPrice = audioItem;
        // The in-app price is added first, and only when Google Play is enabled and the item has a
        // non-empty product id, so it becomes row 0 when present.
        if (googlePlayEnabled &&
            audioItem.getGooglePlayProductId() != null &&
            !audioItem.getGooglePlayProductId().isEmpty()) {

            PriceInfo inApp = createInAppPrice();
            memberPrices.add(inApp);
            normalPrices.add(inApp);
        }
        // Example: for a paid item with Google Play on, a member sees [INAPP, paid, FREE] and a
        // non-member sees [INAPP, paid]; a free item gives [FREE] to both, after any INAPP row.
        if (audioItem.isFree()) {
            memberPrices.add(createFreePrice());
            normalPrices.add(createFreePrice());
        } else {
            memberPrices.add(new PriceInfo(audioPrice, isMember, true));
            if (isMember) {
                memberPrices.add(createFreePrice());
            }
            normalPrices.add(new PriceInfo(audioPrice, isMember, true));
        }


        // Only the name, code, author and cover are filled; other BookInfo fields keep whatever
        // defaults BookInfo gives them.
        BookInfo bookInfo = new BookInfo();
        bookInfo.setMagazineName(audioItem.getTitle());
        bookInfo.setCode(audioItem.getId() + "");
        bookInfo.setAuthor(audioItem.getAuthorName());
        bookInfo.setCoverUrl(audioItem.getImageUrl());

        bookItems.add(bookInfo);
    }

    /**
     * Fetches the issue with this code (type 1 book, 2 magazine, 3 newspaper) and shows its prices;
     * a magazine or newspaper also brings its subscriptions.
     */
    public static void show(final FragmentActivity activity, final SpiceManager spiceManager, final int type, String code) {
        // The book info request runs first because the magazine request needs the issue's head
        // code from its result.
        spiceManager.execute(ObServiceContext.getInstance().requestBookInfo(code), new RequestListener<BookInfoRequestResult>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRequestSuccess(final BookInfoRequestResult issue) {
                final RequestListener<MagazineRequestResult> showPrices = new RequestListener<MagazineRequestResult>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        // A failed magazine request still opens the dialog, with no magazine
                        // result and therefore with single-issue rows only.
                        onRequestSuccess(null);
                    }

                    @Override
                    public void onRequestSuccess(MagazineRequestResult magazine) {
                        // Membership needs both a logged-in account and its member flag, so a
                        // logged-out user always gets the normal prices.
                        boolean member = MeService.getInstance().getAccountManager().isLoggedIn()
                                && MeService.getInstance().getAccountManager().getAccount().isMember();
                        // The same list is passed as both member and normal prices, so membership
                        // changes only which subscription prices appear, not the single-issue
                        // rows.
                        List<PriceInfo> prices = issue.getResult().getSubListPrices();
                        new PriceListDialog(activity, Collections.singletonList(issue.getResult()), type, member, magazine, prices, prices,
                                spiceManager, activity.getSupportFragmentManager()).show(activity.getSupportFragmentManager(), "price_list");
                    }
                };
                // Books have no magazine data, so type 1 opens the dialog at once; other types
                // fetch the magazine by head code first.
                if (type == 1) {
                    showPrices.onRequestSuccess(null);
                } else {
                    spiceManager.execute(ObServiceContext.getInstance().requestMagazineInfo(issue.getResult().getHeadCode()), showPrices);
                }
            }
        });
    }

    // AIS prices come first, all other methods keep their order after them
    private List<PriceInfo> sortAisFirst(List<PriceInfo> prices) {
        // Two passes keep the original relative order inside each group; for [WEB, AIS, CARD, AIS]
        // the result is [AIS, AIS, WEB, CARD].
        List<PriceInfo> sorted = new ArrayList<PriceInfo>();
        for (int i = 0; i < prices.size(); i++) {
            if (prices.get(i).getMethod().equals("AIS"))
                sorted.add(prices.get(i));
        }
        for (int i = 0; i < prices.size(); i++) {
            if (!prices.get(i).getMethod().equals("AIS"))
                sorted.add(prices.get(i));
        }
        return sorted;
    }



    /**
     * Builds the Google Play row from audioPrice: method INAPP, the product id, and the price and
     * price text of getPaysbuyOldPriceInfo; it needs audioPrice, so it runs only after the audio
     * constructor has set it.
     */
    private PriceInfo createInAppPrice() {
        PriceInfo inApp = new PriceInfo(
                null,
                0,
                null,
                audioPrice.getGooglePlayProductId(),
                isMember,
                "INAPP",
                audioPrice.getPaysbuyOldPriceInfo().getPrice(),
                audioPrice.getPaysbuyOldPriceInfo().getPriceText(),
                null,
                0
        );
        return inApp;
    }

    /**
     * Must be called before a buy button is tapped to take effect, since the click handlers read
     * the field at click time.
     */
    public void setConfirmEnabled(boolean isConfirmEnabled) {
        confirmEnabled = isConfirmEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the content view is added, which is why it comes first
        // in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (!CartManager.isTablet) {
            // The dialog fills the screen on a phone. On a tablet it takes the fixed dialog
            // dimensions.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            // Dimension values are floats in pixels and are truncated to whole pixels for
            // setLayout.
            getDialog().getWindow().setLayout((int) getActivity().getResources().getDimension(ResourceIds.dimen.dialog_width), (int) getActivity().getResources().getDimension(ResourceIds.dimen.dialog_height));
        }
        // The views must be inflated and bound before bindData, which writes into them and builds
        // the adapter.
        rootView = inflater.inflate(ResourceIds.layout.dialog_price_list, null, false);

        bindViews();

        bindData();
        return rootView;
    }

    /**
     * Runs the request only when this build's store name resource equals
     * PaymentMethods.STORE_NAME; otherwise the listener is never called and the icon keeps its
     * layout state.
     */
    public void requestMelnevexMeFree(String issueCode, RequestListener<ObMeFreeRequestResult> listener) {
        String defaultPayment = FragmentTabs.instance.getResources().getString(ResourceIds.string.store_name);
        if (defaultPayment.equals(PaymentMethods.STORE_NAME)) {
            com.octo.android.robospice.request.SpiceRequest<ObMeFreeRequestResult> meFreeRequest = ObServiceContext.getInstance().requestGetMelnevexMeFree(issueCode);
            // The cache key includes the issue code, so each issue has its own cached answer for
            // up to SESSION_TIMEOUT_MS.
            spiceManager.execute(meFreeRequest, "key_is_can_jump_to_melnevex_me" + issueCode, CartManager.Timeouts.SESSION_TIMEOUT_MS, listener);
        }
    }

    private void bindViews() {
        coverImage = (ImageView) rootView.findViewById(ResourceIds.id.cover_image);
        subtitleText = (TextView) rootView.findViewById(ResourceIds.id.subtitle_text);
        titleText = (TextView) rootView.findViewById(ResourceIds.id.title_text);
        priceList = (ListView) rootView.findViewById(ResourceIds.id.price_list);
        melnevexMeIcon = (ImageView) rootView.findViewById(ResourceIds.id.melnevex_me_button);
        // The icon drawable is looked up by the name held in a string resource; if no drawable has
        // that name, getIdentifier returns 0.
        int id = getResources().getIdentifier(getResources().getString(ResourceIds.string.melnevex_me_icon), "drawable", hostActivity.getPackageName());
        melnevexMeIcon.setImageResource(id);

    }


    /**
     * Chooses the audio or issue layout by dialogType; for issues, books show the author as title
     * while magazines and newspapers show the issue name.
     */
    public void bindData() {
        if (dialogType == 4) {
            imageLoader.displayImage(audioItems.get(0).getImageUrl(), coverImage, displayOptions);
            titleText.setText(audioItems.get(0).getTitle());
            subtitleText.setText(audioItems.get(0).getAuthorName());
            buildAudioList();
        } else {
            imageLoader.displayImage(bookItems.get(0).getCoverUrl(), coverImage, displayOptions);
            subtitleText.setText(bookItems.get(0).getMagazineName());
            if(dialogType == 1)
                titleText.setText(bookItems.get(0).getAuthor());
            else
                titleText.setText(bookItems.get(0).getIssueName());

            buildSingleIssueList();
            // Failures are ignored, so the icon simply keeps its layout visibility when the
            // request fails.
            requestMelnevexMeFree(bookItems.get(0).getIssueCode(), new RequestListener<ObMeFreeRequestResult>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                }

                @Override
                public void onRequestSuccess(ObMeFreeRequestResult result) {
                    handleMelnevexMeResult(result);
                }

                public void handleMelnevexMeResult(ObMeFreeRequestResult result) {
                    final String magazineCode = result.getResult().getMagazineCode();
                    // The icon becomes visible only for a non-null, non-empty magazine code; the
                    // click listener below is attached in every case.
                    if (result.getResult().getMagazineCode() != null && !magazineCode.isEmpty()) {
                        melnevexMeIcon.setVisibility(View.VISIBLE);
                    }

                    melnevexMeIcon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            showShareDialog(magazineCode);
                        }
                    });
                }
            });
        }
    }

    /**
     * Passes dialogType through so the share dialog knows which kind of item it is sharing.
     */
    private void showShareDialog(String melnevexMeId) {
        MeShareDialog dialog = new MeShareDialog(getActivity());
        dialog.show(getActivity().getResources().getString(ResourceIds.string.melnevex_me_share_title), melnevexMeId, dialogType);
    }

    /**
     * Resets the selection and titles, then rebuilds the rows: single-issue prices first, then
     * subscriptions from addSubscriptionItems.
     */
    private void buildSingleIssueList() {
        selectedPrice = null;
        displayTitles.clear();
        visiblePrices.clear();

        if (isMember)
            visiblePrices.addAll(memberPrices);
        else
            visiblePrices.addAll(normalPrices);

        // Each row title is worked out against the printed cover price of the first book.
        float coverPrice = bookItems.get(0).getPrintListPrice();
        String issueDisplayText = bookItems.get(0).getIssueName();
        for (int i = 0; i < visiblePrices.size(); i++) {
            float itemPrice = (float) visiblePrices.get(i).getPrice();
            String itemTitle;
            // Example: cover 100 and price 80 give "Saved 20% (20.00 XXX) off the Cover Price
            // 100.00 XXX", with XXX as the row's currency code; a price at or above cover gives
            // the plain single-issue title.
            if (itemPrice < coverPrice) {
                float savedPrice = coverPrice - itemPrice;
                int savedPercent = percentSaved(coverPrice, itemPrice);
                String currencyCode = visiblePrices.get(i).getCurrencyCode();
                itemTitle = "Saved " + String.valueOf(savedPercent) + "% " +
                        "(" + String.format("%.02f",savedPrice) + " " + currencyCode + ") " + "off the Cover Price " +
                        String.format("%.02f",coverPrice) + " " + currencyCode;
            } else {
                itemTitle = "Single Issue" + " (" + issueDisplayText + ")";
            }
            displayTitles.add(itemTitle);
            plainTitles.add("Single Issue" + " (" + issueDisplayText + ")");
        }
        // Counted before subscriptions are appended, so it marks the boundary between single-issue
        // and subscription rows.
        singleItemCount = visiblePrices.size();
        addSubscriptionItems();
        adapter = new ArrayAdapter<MagazineRequestResult>(getActivity(), 0) {
            @Override
            public int getCount() {
                // This adapter is built only when dialogType is not 4, so the count is always
                // visiblePrices.size here.
                return dialogType == 4 ? audioItems.size() : visiblePrices.size();
            }

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                PriceItemView priceView = null;
                if (view == null) priceView = new PriceItemView(getContext());
                else priceView = (PriceItemView) view;

                // The divider is drawn under the last single-issue row, which separates it from
                // the subscription rows below.
                if (position == singleItemCount - 1) priceView.showSectionDivider();
                else priceView.hideSectionDivider();
                priceView.setBook(bookItems.get(0));
                priceView.setTitle(displayTitles.get(position));
                priceView.setPaymentMethod(visiblePrices.get(position).getMethod());
                PriceInfo itemValue = visiblePrices.get(position);

                // Exact zero prices read as FREE; any other price shows its own price text.
                if (itemValue.getPrice() == 0.0) {
                    priceView.setPriceText("FREE");
                } else {
                    priceView.setPriceText(visiblePrices.get(position).getPriceText());
                }

                // Subscription rows get their own style and skip the library check; only
                // single-issue rows can be marked owned.
                if (selectedPrice == itemValue) {
                    priceView.setSelectedState();
                } else if (position >= singleItemCount) {
                    priceView.setSubscriptionState();
                } else {
                    String issueCode = bookItems.get(0).getCode();
                    priceView.setNormalState();
                    // The owned check looks up the issue code in the user's library; a match
                    // replaces the price text with the owned label.
                    if (UsageStorageManager.getInstance2().isAvailableOnLibrary2(getContext(), dialogType, issueCode,
                            MeService.getInstance().getAccountManager().getAccount().getUser().getUserId())){
                        priceView.setPriceText(ResourceHelper.getString(getActivity(), ResourceIds.string.owned_label));
                    }
                }

                priceView.findViewById(ResourceIds.id.buy_button).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Single-issue rows are checked against the library again on click,
                        // because the list may be stale.
                        if (position < singleItemCount) {
                            String issueCode = bookItems.get(0).getCode();
                                if (UsageStorageManager.getInstance2().isAvailableOnLibrary2(getContext(), dialogType, issueCode, MeService.getInstance().getAccountManager().getAccount().getUser().getUserId())) {
                                // The local library entry is looked up by issue code, not by the
                                // code used for the ownership check.
                                UserLibraryInfo libraryItem = OrmUserLibraryDatabaseManager.getInstance(FragmentTabs.instance, AppContext.getInstance().getUserSession().getUserId()).getUserLibraryInfoByIssueCode(bookItems.get(0).getIssueCode());
                                if (libraryItem != null) {
                                    boolean isMatureContent = libraryItem.isMatureContent();
                                    OpenIssueDialog openIssueDialog = new OpenIssueDialog(hostActivity);
                                    openIssueDialog.open(hostActivity, libraryItem, isMatureContent);
                                } else {
                                    DialogManager.getInstance().getNavigator().openTab(FragmentTabs.instance.getResources().getString(ResourceIds.string.my_library), FragmentTabs.instance.getResources().getString(ResourceIds.string.library_item_missing));
                                }
                                // Either way the price dialog closes once an owned issue is
                                // handled.
                                dismiss();
                            } else {
                                // Subscription rows follow the same confirm rule but skip the
                                // library check.
                                if (confirmEnabled) {
                                    checkMatureAndPurchase(position);
                                } else {
                                    purchaseItem(position);
                                }
                            }
                        } else {
                            if (confirmEnabled) {
                                checkMatureAndPurchase(position);
                            } else {
                                purchaseItem(position);
                            }
                        }
                    }
                });

                return priceView;
            }
        };
        // setAdapter comes after the lists are complete, since getView reads them by position.
        adapter.notifyDataSetChanged();
        priceList.setAdapter(adapter);
        // A row tap only clears the selection and redraws; buying is done through each row's buy
        // button.
        priceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPrice != null) {
                    selectedPrice = null;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Routes to the audio flow for type 4 and to the issue flow for every other type.
     */
    private void purchaseItem(int position) {
        if (dialogType == 4) {
            purchaseAudioItem(position);
        } else {
            purchaseMagazine(position);
        }
    }

    private void checkMatureAndPurchase(final int position) {
        // The prompt appears only when the warning setting is on and the first book is marked
        // mature; otherwise the purchase runs at once.
        if (MatureContent.isWarningEnabled(hostActivity) && bookItems.get(0).isMatureContent()) {
            final Resources resources = FragmentTabs.instance.getResources();
            AlertDialogs.showWithCheckbox(
                hostActivity,
                true,
                resources.getString(ResourceIds.string.mature_content_title),
                resources.getString(ResourceIds.string.mature_content_message),
                resources.getString(ResourceIds.string.mature_content_continue),
                resources.getString(ResourceIds.string.mature_content_turn_off),
                new AlertDialogs.OnChoiceListener() {
                    @Override
                    public void onChoice(boolean remember) {
                        // The alert can outlive this dialog and its activity, so both callbacks
                        // fall back to FragmentTabs.instance before using the context.
                        if (hostActivity == null || hostActivity.isFinishing()) {
                            hostActivity = FragmentTabs.instance;
                        }
                        // Remembering the choice turns the warning off, so later mature items go
                        // straight to purchase.
                        if (remember) {
                            MatureContent.setWarningEnabled(hostActivity, false);
                        }
                        PriceListDialog.this.purchaseItem(position);
                    }
                },
                new AlertDialogs.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean remember) {
                        if (hostActivity == null || hostActivity.isFinishing()) {
                            hostActivity = FragmentTabs.instance;
                        }
                        if (remember) {
                            MatureContent.setWarningEnabled(hostActivity, false);
                        }
                        // This branch does not buy: it turns the mature filter on, closes the
                        // dialog and posts MATURE_CHANGED so other screens can react.
                        MatureContent.setFilterEnabled(hostActivity, true);
                        DialogHelper.close(PriceListDialog.this, true);
                        EventBus.getInstance().post(new AppEvent(AppEvent.MATURE_CHANGED, null));
                    }
                }
            );
        } else {
            purchaseItem(position);
        }
    }

    /**
     * Audio variant of the row builder; unlike buildSingleIssueList it does not reset
     * displayTitles or the selection first.
     */
    private void buildAudioList() {
        visiblePrices.clear();

        if (isMember)
            visiblePrices.addAll(memberPrices);
        else
            visiblePrices.addAll(normalPrices);

        // The audio item's own price serves as the cover price for the savings text.
        float coverPrice = audioPrice.getPrice();
        String issueDisplayText = bookItems.get(0).getMagazineName();
        for (int i = 0; i < visiblePrices.size(); i++) {
            // The row price is cast to int before the comparison, so 49.99 is compared and shown
            // as 49.
            float itemPrice = (int) visiblePrices.get(i).getPrice();
            String itemTitle;
            if (itemPrice < coverPrice) {
                float savedPrice = coverPrice - itemPrice;
                int savedPercent = percentSaved(coverPrice, itemPrice);
                String currencyCode = visiblePrices.get(i).getCurrencyCode();
                itemTitle = "Saved " + String.valueOf(savedPercent) + "% " +
                        "(" + String.format("%.02f",savedPrice) + " " + currencyCode + ") " + "off the Cover Price " +
                        String.format("%.02f",coverPrice) + " " + currencyCode;
            } else {
                itemTitle = "Audio Single Issue" + " (" + issueDisplayText + ")";
            }
            displayTitles.add(itemTitle);
            plainTitles.add("Audio Single Issue" + " (" + issueDisplayText + ")");
        }
        // Every row in this adapter belongs to the one audio item; there are no subscription rows
        // and no section divider.
        adapter = new ArrayAdapter<MagazineRequestResult>(getActivity(), 0) {
            @Override
            public int getCount() {
                return visiblePrices.size();
            }

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                PriceItemView priceView = null;
                if (view == null) {
                    priceView = new PriceItemView(getContext());
                }
                else priceView = (PriceItemView) view;

                priceView.setBook(bookItems.get(0));
                priceView.setTitle(displayTitles.get(position));
                // A row whose method is null is hidden with GONE instead of being removed from the
                // count.
                if (visiblePrices.get(position).getMethod() == null) {
                    priceView.setVisibility(View.GONE);
                } else {
                    priceView.setPaymentMethod(visiblePrices.get(position).getMethod());
                }

                final PriceInfo itemValue = visiblePrices.get(position);

                // Ownership is keyed on the id taken from the audio link URL, and an owned item
                // shows the audio owned label on every row.
                String issueCode = audioItems.get(0).getAudioIdFromLinkUrl();
                if (UsageStorageManager.getInstance2().isAvailableOnLibrary2(getContext(), dialogType, issueCode, MeService.getInstance().getAccountManager().getAccount().getUser().getUserId())){
                    priceView.setPriceText(ResourceHelper.getString(getActivity(), ResourceIds.string.audio_owned_label));
                } else {
                    if (itemValue.getPrice() == 0.0) {
                        priceView.setPriceText("FREE");
                    } else {
                        priceView.setPriceText(visiblePrices.get(position).getPriceText());
                    }
                }

                priceView.findViewById(ResourceIds.id.buy_button).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // An owned item opens the library tab with the owned message instead of
                        // starting another purchase.
                        String issueCode = audioItems.get(0).getAudioIdFromLinkUrl();
                        if (UsageStorageManager.getInstance2().isAvailableOnLibrary2(getContext(), dialogType, issueCode, MeService.getInstance().getAccountManager().getAccount().getUser().getUserId())){
                            DialogManager.getInstance().getNavigator().openTab(ResourceHelper.getString(getActivity(), ResourceIds.string.my_library), ResourceHelper.getString(getActivity(), ResourceIds.string.audio_owned_message));
                            dismiss();
                        } else {
                            purchaseAudioItem(position);
                        }
                    }
                });

                return priceView;
            }
        };
        adapter.notifyDataSetChanged();
        priceList.setAdapter(adapter);
        priceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPrice != null) {
                    selectedPrice = null;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds subscription rows only when a magazine result exists, the type is 2 or 3, and the shown
     * issue is the magazine's latest issue by code.
     */
    private void addSubscriptionItems() {
        List<AutoSubscriptionsInfo> subscriptions = null;
        if (magazineResult != null) {
            BookInfo targetIssue = bookItems.get(0);
            BookInfo latestIssue = magazineResult.getResult().get(0).getLatestIssueInfo();
            if ((dialogType == 2 || dialogType == 3) && targetIssue.getCode().equals(latestIssue.getCode())) {
                MagazineInfo magazine = magazineResult.getResult().get(0);
                subscriptions = magazine.getSubListSubscriptions();
                int subscriptionCount = subscriptions.size();
                useSubListSubscriptions = true;
                float priceCover = magazine.getLatestIssueInfo().getPrintListPrice();

                for (int i = 0; i < subscriptionCount; i++) {
                    int priceCount = subscriptions.get(i).getSubListPriceInfo().size();
                    int issueCount = subscriptions.get(i).getIssueAmount();
                    // The configured payment method decides which subscription prices a non-member
                    // can see.
                    String defaultPayment = PaymentMethods.PAYMENT_METHOD;
                    for (int j = 0; j < priceCount; j++) {
                        PriceInfo item = subscriptions.get(i).getSubListPriceInfo().get(j);
                        // Members see every subscription price, including test prices; non-members
                        // never see test prices.
                        if (isMember) {
                            addSubscriptionOption(item, priceCover, issueCount, magazine);
                        } else if (!item.getIsTest()) {
                            String itemPayment = item.getMethod();
                            // The combined AISWEB_TH setting admits both WEB_TH and AIS prices;
                            // any other setting admits only prices whose method equals it exactly.
                            if (defaultPayment.equals("AISWEB_TH")){
                                if (itemPayment.equals("WEB_TH") || itemPayment.equals("AIS")){
                                    addSubscriptionOption(item, priceCover, issueCount, magazine);
                                }
                            } else if (defaultPayment.equals(itemPayment)) {
                                addSubscriptionOption(item, priceCover, issueCount, magazine);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends one subscription row and its two titles together so visiblePrices, displayTitles and
     * plainTitles stay index-aligned.
     */
    private void addSubscriptionOption(PriceInfo item, float priceCover, int issueCount, MagazineInfo magazine) {
        visiblePrices.add(item);
        String currencyCode = magazine.getRealPriceCurrency();
        // Example: cover 50 with 12 issues gives a full price of 600; a 480 subscription saves
        // 120, and percentSaved gives ceil(12000 / 600) = 20%.
        float fullPrice = priceCover * issueCount;
        float subPrice = (float) item.getPrice();
        float savedPrice = fullPrice - subPrice;
        int savedPercent = percentSaved(fullPrice, subPrice);
        String itemTitle;
        // With no saving, or a free subscription, only "N Issue Subscription" is shown; this also
        // covers a zero cover price, where the percentage would come from dividing by zero.
        if (subPrice == 0 || savedPrice <= 0) {
            itemTitle = String.valueOf(issueCount) + " Issue Subscription";
        } else {
            itemTitle =
                    String.valueOf(issueCount) + " Issue Subscription" + "\n" +
                            "Saved " + String.valueOf(savedPercent) + "% " +
                            "(" + String.format("%.02f",savedPrice) + " " + currencyCode + ") " +
                            "off the Cover Price " + String.format("%.02f",fullPrice) + " " + currencyCode;
        }
        displayTitles.add(itemTitle);
        plainTitles.add(String.valueOf(issueCount) + " Issue Subscription");
    }

    /**
     * Issue purchase: requires login, handles Google Play in-app rows separately, then gives the
     * row to a PurchaseHandler as a book, subscription or single issue.
     */
    private void purchaseMagazine(int position) {
        // A logged-out user is sent to login and nothing is bought.
        if (!MeService.getInstance().getAccountManager().isLoggedIn()) {
            dismiss();
            Toast.makeText(hostActivity, "Please Login", Toast.LENGTH_SHORT).show();
            DialogManager.getInstance().getNavigator().openLogin(false);
        } else {
            if (googlePlayEnabled) {
                // With Google Play enabled, the owned check runs while the dialog is still open;
                // showAlreadyOwnedDialog dismisses it on a match.
                if (isAlreadyPurchased(position)) return;
                // In-app rows return without dismissing; openBuyActivity dismisses only when the
                // server allows the purchase.
                if ("INAPP".equals(visiblePrices.get(position).getMethod())) {
                    checkGooglePlayPurchase(visiblePrices.get(position).getID(), visiblePrices.get(position).getInAppID());
                    return;
                } else {
                    dismiss();
                }
            } else {
                // Without Google Play the dialog closes before the owned check, so a match still
                // only shows the owned alert.
                dismiss();
                if (isAlreadyPurchased(position)) return;
            }

            // purchaseListener receives the handler's results and routes them to the result
            // dialogs and the callback.
            PurchaseHandler purchaseHandler = new PurchaseHandler(hostActivity, spiceManager);
            purchaseHandler.setResultListener(purchaseListener);
            if (dialogType == 1) {
                purchaseHandler.purchaseBook(visiblePrices.get(position), bookItems.get(0), plainTitles.get(position));
            } else if (position > singleItemCount -1) {
                subscriptionSelected = true;
                List<AutoSubscriptionsInfo> subscriptions;
                if (useSubListSubscriptions)
                    subscriptions = magazineResult.getResult().get(0).getSubListSubscriptions();
                else
                    subscriptions = magazineResult.getResult().get(0).getSubListAutoSubscriptionsInfo();
                // Stays 0 when no purchase code matches; when several match, the last matching
                // subscription index wins.
                int targetListIndex = 0;

                String purchaseCode = visiblePrices.get(position).getPurchaseCode();
                for (int i = 0; i < subscriptions.size(); i++) {
                    int subscriptionCount = subscriptions.get(i).getSubListPriceInfo().size();
                    for (int j = 0; j < subscriptionCount; j++) {
                        String subscriptionCode = subscriptions.get(i).getSubListPriceInfo().get(j).getPurchaseCode();
                        if (subscriptionCode.equals(purchaseCode)) {
                            targetListIndex = i;
                        }
                    }
                }

                // The matched subscription entry is passed with the row's price so the handler
                // knows which plan was chosen.
                purchaseHandler.purchaseSubscription(visiblePrices.get(position), null, bookItems.get(0), subscriptions.get(targetListIndex), plainTitles.get(position));
            } else {
                subscriptionSelected = false;
                purchaseHandler.purchaseMagazine(visiblePrices.get(position), null, bookItems.get(0), plainTitles.get(position));
            }
        }
    }

    /**
     * Asks the shop service whether this Google Play SKU may be bought, showing a loading dialog
     * until the answer arrives.
     */
    private void checkGooglePlayPurchase(final String widgetId, final String sku) {
        final ProgressDialog2 progress = new ProgressDialog2(hostActivity);
        progress.showLoading(false, ResourceHelper.getString(hostActivity, ResourceIds.string.loading));
        // The request is raw-typed, so the listener's result type is not checked by the compiler.
        com.octo.android.robospice.request.SpiceRequest request = ObServiceContext.getInstance().requestCanPurhcaseProductGooglePlay(sku);
        spiceManager.execute(request, new RequestListener<CanPurchaseProductGooglePlayRequestResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (spiceException.toString() != null) {
                    Toast.makeText(hostActivity, spiceException.toString(), Toast.LENGTH_LONG).show();
                }
                progress.hideLoading();
            }

            @Override
            public void onRequestSuccess(CanPurchaseProductGooglePlayRequestResult t) {
                handleResult(t);
            }

            public void handleResult(CanPurchaseProductGooglePlayRequestResult t) {
                progress.hideLoading();
                // A null result or null inner result only hides the loading dialog; the price
                // dialog stays open.
                if (t != null && t.getResult() != null) {
                    // Result code 0 allows the purchase; any other code shows the server message
                    // when there is one.
                    if (t.getResult().getResultCode() == 0) {
                        openBuyActivity(widgetId, sku);
                    } else {
                        if (t.getResult().getMessage() != null) {
                            Toast.makeText(hostActivity, t.getResult().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * BuyActivity receives the SKU, the widget id and dialogType as extras, and the price dialog
     * closes after it starts.
     */
    private void openBuyActivity(String widgetId, String sku) {
        Intent intent = new Intent(getActivity(), BuyActivity.class);
        intent.putExtra("buy_sku", sku);
        intent.putExtra("buy_widget_id", widgetId);
        intent.putExtra("buy_type", dialogType);
        startActivity(intent);
        dismiss();
    }

    /**
     * Audio counterpart of checkGooglePlayPurchase: asks the library API through requestManager
     * whether the user can buy the widget, then opens BuyActivity.
     */
    private void checkLibraryThenBuy(final String widgetId, final String sku) {

        final ProgressDialog2 progress = new ProgressDialog2(hostActivity);
        progress.showLoading(false, ResourceHelper.getString(getActivity(), ResourceIds.string.loading));
        com.octo.android.robospice.request.SpiceRequest<MeResponse> spiceRequest = MeService.getInstance().getApi().getLibraryApi().requestCanPurchase(MeService.getInstance().getAccountManager().getAccount().getUser(), PaymentMethods.STORE_NAME, widgetId, 2);
        requestManager.execute(spiceRequest, new RequestListener<MeResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Toast.makeText(getActivity(), spiceException.toString(), Toast.LENGTH_LONG).show();
                progress.hideLoading();
            }

            @Override
            public void onRequestSuccess(MeResponse t) {
                handleResponse(t);
            }

            public void handleResponse(MeResponse t) {
                progress.hideLoading();
                // A false success flag is reported to the user as the item already being in their
                // library.
                if (t.getData().isSuccess()) {
                    openBuyActivity(widgetId, sku);
                } else {
                    Toast.makeText(getActivity(), "You already have this item on your library.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Compares the row's purchase code against CartManager.priceItems; a match shows the owned
     * alert, which also dismisses this dialog.
     */
    private boolean isAlreadyPurchased(int position) {
            // An empty row list skips the check and returns false.
            if (!visiblePrices.isEmpty()) {
                String purchased = visiblePrices.get(position).getPurchaseCode();
                List<PriceInfo> purchasedProducts = CartManager.priceItems;

                for (int i = 0; i < purchasedProducts.size(); i++) {
                    if (purchasedProducts.get(i).getPurchaseCode().equals(purchased)) {
                        showAlreadyOwnedDialog();
                        return true;
                    }
                }
            }
        return false;
    }


    /**
     * Audio purchase: requires login, routes in-app rows to checkLibraryThenBuy, adds free rows
     * straight to the library, and sends paid rows through PurchaseHandler.
     */
    private void purchaseAudioItem(int position) {

        if (!MeService.getInstance().getAccountManager().isLoggedIn()) {
            dismiss();
            Toast.makeText(hostActivity, "Please Login", Toast.LENGTH_SHORT).show();
            DialogManager.getInstance().getNavigator().openLogin(false);
        } else {
            if (googlePlayEnabled) {
                // In-app rows return before dismissing; openBuyActivity closes the dialog once the
                // library check passes.
                if ("INAPP".equals(visiblePrices.get(position).getMethod())) {
                    checkLibraryThenBuy(String.valueOf(audioPrice.getId()), audioPrice.getGooglePlayProductId());
                    return;
                } else {
                    dismiss();
                }
            } else {
                dismiss();
            }

            // FREE rows, built by createFreePrice, are added to the library with a request instead
            // of a purchase.
            if (visiblePrices.get(position).getMethod().equals("FREE")) {
                final ProgressDialog2 progress = new ProgressDialog2(getActivity());
                progress.showLoading(false, getString(ResourceIds.string.adding_to_library));
                // The user is already known to be logged in here, so this check always passes on
                // this path.
                if (MeService.getInstance().getAccountManager().isLoggedIn()) {
                    com.octo.android.robospice.request.SpiceRequest<MeResponse> spiceRequest = MeService.getInstance().getApi().getLibraryApi().requestAddToLibrary(MeService.getInstance().getAccountManager().getAccount().getUser(), audioPrice.getAudioIdFromLinkUrl(),2);
                    requestManager.execute(spiceRequest, new RequestListener<MeResponse>() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            progress.hideLoading();
                            Toast.makeText(hostActivity, "Fail to add library", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onRequestSuccess(MeResponse t) {
                            handleResponse(t);
                        }

                        public void handleResponse(MeResponse t) {
                            progress.hideLoading();
                            if (t.getData().isSuccess()) {
                                showAddedToLibraryDialog();
                            } else {
                                Toast.makeText(hostActivity, "Fail to add library", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            } else {

                // Paid audio runs the owned check after the dialog has already been dismissed
                // above.
                if(isAlreadyPurchased(position)) return;
                PurchaseHandler purchaseHandler = new PurchaseHandler(hostActivity, requestManager);
                purchaseHandler.setResultListener(purchaseListener);
                purchaseHandler.setStatusListener(new PurchaseStatusListener() {
                    @Override
                    public void onMagazinePurchased() {
                        showPurchaseResult();
                    }

                    @Override
                    public void onBookPurchased() {
                        showPurchaseResult();
                    }
                });
                // The price is rebuilt from audioPrice rather than read from the tapped row, and
                // the first plain title is used as the name.
                purchaseHandler.purchaseAudio(new PriceInfo(audioPrice, isMember, true), audioPrice, plainTitles.get(0));
            }
        }
    }



    /**
     * Refreshes the library shelf if it is the current tab, then offers completion or immediate
     * playback of audioInfo.
     */
    private void showAddedToLibraryDialog() {
        if (FragmentTabs.isLibraryTab) {
            LibraryShelfFragment libraryFragment = (LibraryShelfFragment) fragmentManager.findFragmentByTag(ResourceHelper.getString(hostActivity, ResourceIds.string.my_library));
            if (libraryFragment != null) {
                libraryFragment.refresh(false);
            }
        }
        Resources resources = ResourceHelper.getResources(hostActivity);
        String message = resources.getString(ResourceIds.string.purchase_success) + "\n\"" + bookItems.get(0).getMagazineName() + "\" " + resources.getString(ResourceIds.string.added_to_library);
        // The positive callback reports completion; the negative callback starts playback through
        // AudioLauncher.
        AlertDialogs.show(hostActivity, true, resources.getString(ResourceIds.string.purchase_success_title), message, resources.getString(ResourceIds.string.button_ok), resources.getString(ResourceIds.string.listen_now),false, true,  new AlertDialogs.OnPositiveListener() {
            @Override
            public void onPositive() {
                if (callback!=null)
                    callback.onPurchaseCompleted();
            }
        }, new AlertDialogs.OnNegativeListener() {
            @Override
            public void onNegative() {
                AudioLauncher.launch(hostActivity, audioInfo, requestManager, new OpenIssueDialog(hostActivity));
            }
        });

    }

    /**
     * Dismisses first so the owned alert replaces the price dialog; the positive choice tells the
     * callback the alert was confirmed.
     */
    private void showAlreadyOwnedDialog() {
        dismiss();
        Resources resources = ResourceHelper.getResources(hostActivity);
        // The message is the item name in quotes followed by the already-owned string.
        String message = "\"" + bookItems.get(0).getMagazineName() + "\"" + resources.getString(ResourceIds.string.already_owned);
        AlertDialogs.show(hostActivity, true, resources.getString(ResourceIds.string.already_owned_title), message, resources.getString(ResourceIds.string.go_to_library), resources.getString(ResourceIds.string.button_ok),true, true, new AlertDialogs.OnPositiveListener() {
            @Override
            public void onPositive() {
                if (callback != null)
                    callback.onAlertConfirmed();
            }
        }, new AlertDialogs.OnNegativeListener() {
            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Shown when the handler reports the item as already purchased; it reuses the owned title and
     * records an issue purchase event before showing.
     */
    private void showPurchaseErrorDialog() {
        dismiss();
        Resources resources = ResourceHelper.getResources(hostActivity);
        String message = "\"" + bookItems.get(0).getMagazineName() + "\"" + resources.getString(ResourceIds.string.purchase_error);
        trackIssuePurchase();
        AlertDialogs.show(hostActivity, true, resources.getString(ResourceIds.string.already_owned_title), message, resources.getString(ResourceIds.string.go_to_library), resources.getString(ResourceIds.string.button_ok),true, true,  new AlertDialogs.OnPositiveListener() {
            @Override
            public void onPositive() {
                if (callback != null)
                    callback.onAlertConfirmed();
            }
        }, new AlertDialogs.OnNegativeListener() {
            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Cancelling does nothing, so the dialog state stays as it was. A cart add leads the callback to
     * the purchase options (the cart).
     */
    private PurchaseResultListener purchaseListener = new PurchaseResultListener() {
        // An already-purchased result from the handler shows the error alert, which also dismisses
        // the price dialog.
        @Override
        public void onAlreadyPurchased() {
            showPurchaseErrorDialog();
        }

        @Override
        public void onMagazinePurchased() {
            showPurchaseResult();
        }

        @Override
        public void onBookPurchased() {
            showPurchaseResult();
        }

        @Override
        public void onAddedToCart() {
            if (callback != null) {
                callback.onShowPurchaseOptions();
            }
        }

        // Claim success has no handling here.
        @Override
        public void onClaimSuccess() {
        }
    };

    /**
     * Refreshes the library shelf when it is the current tab, closes the dialog, and shows a
     * success alert whose text and tracking depend on subscriptionSelected.
     */
    private void showPurchaseResult() {
        if (FragmentTabs.isLibraryTab) {
            LibraryShelfFragment libraryFragment = (LibraryShelfFragment) fragmentManager.findFragmentByTag(ResourceHelper.getString(hostActivity, ResourceIds.string.my_library));
            if (libraryFragment != null) {
                // Both branches refresh the same way, so every type refreshes with false.
                if (dialogType == 1 || dialogType == 2)
                    libraryFragment.refresh(false);
                else
                    libraryFragment.refresh(false);
            }
        }
        dismiss();
        String message;
        Resources resources = ResourceHelper.getResources(hostActivity);
        if (subscriptionSelected) {
            trackPurchase();
            // A subscription purchase marks the library as not synced, so it is synced again
            // later.
            AppContext.getInstance().getUserSession().setLibrarySynced(false);
            message = resources.getString(ResourceIds.string.purchase_success) +
                      "\n" + resources.getString(ResourceIds.string.subscription_started) + "\"" + bookItems.get(0).getMagazineName() + "\"." + resources.getString(ResourceIds.string.subscription_note);
        }
        else {
            trackIssuePurchase();
            message = resources.getString(ResourceIds.string.purchase_success) + "\n\"" + bookItems.get(0).getIssueName() + "\" " + resources.getString(ResourceIds.string.added_to_library);
        }

        AlertDialogs.show(
                hostActivity,
                true,
                resources.getString(ResourceIds.string.purchase_success_title),
                message,
                resources.getString(ResourceIds.string.button_ok),
                resources.getString(ResourceIds.string.read_now),
                false,
                true,
                new AlertDialogs.OnPositiveListener() {
                    @Override
                    public void onPositive() {
                        if(callback != null){
                            callback.onPurchaseCompleted();
                        }
                    }
                },
                new AlertDialogs.OnNegativeListener() {
                    @Override
                    public void onNegative() {
                        // Both choices report completion first; the negative one then opens the
                        // bought item.
                        if (callback != null) {
                            callback.onPurchaseCompleted();
                        }

                        // The issue is opened only when the first book exists; otherwise the
                        // library is opened instead.
                        if (bookItems != null && !bookItems.isEmpty() && bookItems.get(0) != null) {
                            OpenIssueDialog openDialog = new OpenIssueDialog(hostActivity);
                            openDialog.setCanceledOnTouchOutside(false);
                            // The item type is written into the BookInfo before opening, 1 for
                            // books and 0 for other types.
                            if (dialogType == 1) {
                                bookItems.get(0).setMagazineType(1);
                            } else {
                                bookItems.get(0).setMagazineType(0);
                            }
                            openDialog.open(hostActivity != null ? hostActivity : FragmentTabs.instance, bookItems.get(0), bookItems.get(0).isMatureContent());
                        }
                        else {
                            DialogManager.getInstance().getNavigator().openLibrary(true, true);
                        }
                    }
                });
    }

    /**
     * Any exception, including a ClassCastException when the host activity is not a
     * TrackingActivity, is swallowed so tracking never interrupts the purchase flow.
     */
    private void trackPurchase() {
        try {
            TrackingActivity activity = (TrackingActivity) getActivity();
            String magazineName = bookItems.get(0).getMagazineName();
            String issueCode = bookItems.get(0).getIssueCode();
            activity.getTracker().trackSubscriptionPurchase(magazineName, issueCode);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the issue purchase event, with the title taken from the magazine name for books, from
     * getName for types 2 and 3, and empty for any other type; failures are swallowed as in
     * trackPurchase.
     */
    private void trackIssuePurchase() {
        try {
            TrackingActivity activity = (TrackingActivity) getActivity();
            BookInfo bookInfo = bookItems.get(0);
            String magazineName = bookInfo.getMagazineName();
            String magazineId = bookInfo.getMagazineCode();
            String issueId = bookInfo.getIssueCode();
            String type = ItemTypeUtils.getTypeName(dialogType);
            String issueTitle;
            if (dialogType == 1) {
                issueTitle = bookInfo.getMagazineName();
            } else if (dialogType == 2 || dialogType == 3) {
                issueTitle = bookInfo.getName();
            } else {
                issueTitle = "";
            }
            activity.getTracker().trackIssuePurchase(magazineName, issueTitle, magazineId, type, issueId);
        } catch (Exception e) {
        }
    }

    /**
     * Rounds the saving percentage up: price 30 and paid 20 give ceil(1000 / 30) = 34.
     */
    private int percentSaved(float price, float paid) {
        return (int) Math.ceil(((price - paid) * 100) / price);
    }

    /**
     * Copies audioPrice into a zero-priced FREE row, so it is meaningful only on the audio path,
     * where audioPrice is set.
     */
    private PriceInfo createFreePrice() {
        final PriceInfo freePrice = new PriceInfo(audioPrice, isMember, true);
        freePrice.setMethod("FREE");
        freePrice.setPriceText("Free");
        freePrice.setPrice(0.0);
        return freePrice;
    }

}
