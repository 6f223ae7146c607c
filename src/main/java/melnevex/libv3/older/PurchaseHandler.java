/*
 * Runs in-app purchases for an Activity in two stages. First, the purchaseBook, purchaseAudio,
 * purchaseMagazine and purchaseSubscription entry points check an item with the server and then
 * add it to the shared CartManager cart, buy it for free, or hand it to PurchaseManager's carrier
 * billing dialogs. Later, startPurchase checks out the whole cart through the gateway its request
 * code picks. Most gateway flows build an ordered PayItemInfo list, send it with the user's access
 * token, and on success open BuyWebMainView through startActivityForResult. The item fields set by
 * the entry points are read back inside asynchronous callbacks, and all flows share one
 * progressDialog field.
 */
package melnevex.libv3.older;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.shop.CartManager;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.api.ApiResult;
import melnevex.lib.app.AppContext;
import melnevex.lib.api.PurchaseManager;
import melnevex.lib.api.RequestHandle;
import melnevex.lib.api.Response;
import melnevex.lib.api.ResponseListener;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.data.BuyItemInfo;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.PayItemInfo;
import melnevex.lib.data.PaysbuyRequestInfo;
import melnevex.lib.data.SubscriptionInfo;
import melnevex.lib.ookbeeme.service.ServiceConfig;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.model.CanPurchaseResult;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.v3.data.adapter.pricedialog.AudioPriceDialogInfo;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.AirtimeDialogListener;
import melnevex.libv3.listener.PurchaseCompleteListener;
import melnevex.libv3.listener.PurchaseResultListener;
import melnevex.libv3.service.shop.AutoSubscriptionsInfo;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.MagazineInfo;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.payment.ObEmallPaymentService;
import melnevex.libv3.service.shop.payment.ObServicePaymentContext;
import melnevex.libv3.service.shop.payment.PaymentResultCore;
import melnevex.libv3.service.shop.payment.SmartClaimCore;
import melnevex.libv3.service.shop.payment.SmartPaymentTransactionCore;
import melnevex.libv3.service.shop.payment.dialog.SMARTAirtimeDialog;
import melnevex.libv3.service.shop.payment.iPayPaymentCore;
import melnevex.libv3.service.shop.payment.iPayPaymentInfo;
import melnevex.libv3.ui.base.BuyWebMainView;
import melnevex.libv3.ui.base.FragmentTabs;

public class PurchaseHandler {
    /**
     * Payment modes passed to requestEmallPayment as paymentMode: startPurchase uses MODE_BUNDLE
     * for request code 111 and MODE_NORMAL for 110. They are public and not final, so assigning
     * them elsewhere changes what those two codes send.
     */
    public static int MODE_NORMAL = 0;
    public static int MODE_BUNDLE = 1;
    /**
     * Used only by the Log.i calls in purchaseAudio's request callbacks.
     */
    private final String logTag = "Purchase ";
    /**
     * Item being bought. It is set by every purchase entry point and again by beginPurchase, then
     * read by the check, free purchase, confirm dialog and recordPurchase steps. Starting a second
     * purchase before the first one's callback arrives therefore changes what that callback acts
     * on.
     */
    private BuyItemInfo buyItem;
    private BookInfo bookInfo;
    private PriceInfo priceInfo;
    private String sourceTag;
    /**
     * Built from bookInfo by purchaseBook (magazine type 1) and purchaseSubscription (magazine
     * type 0). Its type decides whether a carrier or free purchase success is reported as a
     * magazine or as a book.
     */
    private MagazineIssueInfo magazineIssue;
    /**
     * Set from channelPath in beginPurchase and placed into the confirm dialog's question.
     */
    private String productName;
    private Activity activity;
    private PurchaseManager purchaseManager;
    /**
     * Receives PurchaseManager's events for carrier billing. A sent code opens the code entry
     * dialog, a request to confirm opens the confirm dialog, and success goes to statusListener
     * only.
     */
    private PurchaseManager.Listener paymentListener = new PurchaseManager.Listener() {
        @Override
        public void onCodeSent() {
            PurchaseHandler.this.showAisCodeDialog();
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onConfirmPurchase() {
            PurchaseHandler.this.showConfirmDialog();
        }

        @Override
        public void onPurchaseSuccess() {
            // Magazine type 0 is what purchaseSubscription and purchaseMagazine set, so those
            // report onMagazinePurchased. purchaseBook sets 1, so it falls to onBookPurchased.
            if (PurchaseHandler.this.magazineIssue.getMagazineType() == 0) {
                if (PurchaseHandler.this.statusListener != null) {
                    PurchaseHandler.this.statusListener.onMagazinePurchased();
                }
            } else if (PurchaseHandler.this.statusListener != null) {
                PurchaseHandler.this.statusListener.onBookPurchased();
            }
        }
    };
    /**
     * Shared by requestPaysbuy and sendPaysbuyRequest. On success it turns the returned reference
     * string into a payment page address through ServiceConfig.url and opens it in BuyWebMainView.
     * On failure it only shows the server's error message.
     */
    private ResponseListener<PaysbuyRequestInfo> paysbuyCallback = new ResponseListener<PaysbuyRequestInfo>() {

        @Override
        public void onResponse(Response<PaysbuyRequestInfo> response) {
            // The 4 matches the code the senders passed to showProgress; hideProgress does not
            // read it and dismisses whatever dialog is tracked.
            hideProgress(4);
            if (response.isSuccess()) {
                String url = ServiceConfig.url("pay/" + response.getData().getRefString());
                Intent intent = new Intent(activity, BuyWebMainView.class);
                intent.putExtra("url",url);
                // The result code is the requestCode field last stored by startPurchase. On the
                // free-method path that reaches here without startPurchase, it is 0 if
                // startPurchase never ran, or else the previous checkout's code.
                activity.startActivityForResult(intent,requestCode);
                if (completeListener!=null)
                    completeListener.onPaymentStarted();
            } else {
                Toast.makeText(activity,response.getErrorMessage(),Toast.LENGTH_SHORT).show();
            }
        }

    };
    /**
     * Handles the answer to sendPaysbuyCheck. Success needs both the transport flag
     * (response.isSuccess) and the server's own flag (isIssucess); only then is resultListener
     * told whether a magazine or a book was bought.
     */
    private ResponseListener<PaysbuyRequestInfo> paysbuyCheckCallback = new ResponseListener<PaysbuyRequestInfo>() {
        @Override
        public void onResponse(Response<PaysbuyRequestInfo> response) {
            hideProgress(4);
            if(response.isSuccess()){
                if (response.getData().isIssucess()){
                    if (magazineIssue.getMagazineType() == 0) {
                        if (resultListener!=null)
                            resultListener.onMagazinePurchased();
                    } else {
                        if (resultListener!=null)
                            resultListener.onBookPurchased();
                    }
                } else {
                    // The server answered but refused: its message is shown and no listener is
                    // called.
                    Toast.makeText(activity,"false : " + response.getData().getErrorMessage(),Toast.LENGTH_LONG).show();
                }
            } else {
                // The request itself failed; the toast joins the fixed text and the error message
                // with no separator.
                Toast.makeText(activity,"Buy fail Please try again later" + response.getErrorMessage(),Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * The one tracked progress dialog. showProgress replaces this reference without dismissing the
     * old dialog, so each showProgress must be followed by a hideProgress before the next one;
     * otherwise the earlier dialog can no longer be dismissed from here.
     */
    private ProgressDialog progressDialog;
    private PurchaseCompleteListener completeListener;
    /**
     * Stored by startPurchase. paysbuyCallback reuses it as the startActivityForResult code, and
     * the airtime requests use it to pick the gateway name.
     */
    private int requestCode;
    /**
     * Receives only PurchaseManager's carrier success; cart, free purchase, claim and
     * already-purchased outcomes go to resultListener instead.
     */
    private PurchaseStatusListener statusListener;
    private PurchaseResultListener resultListener;
    /**
     * Handed to SMARTAirtimeDialog. The code it passes back becomes the web payment Activity's
     * result code, while the gateway name still comes from the requestCode field.
     */
    private AirtimeDialogListener airtimeListener = new AirtimeDialogListener() {
        @Override
        public void onRegularPayment(int code) {
            requestRegularSmart(code);
        }

        @Override
        public void onOneTimePayment(int code) {
            requestOneTimeSmart(code);
        }
    };
    private SpiceManager requestManager;
    /**
     * The PurchaseManager created here gets paymentListener at once, so its events are handled for
     * the handler's whole life. Every SpiceRequest flow runs on the given SpiceManager; the
     * RequestHandle flows run through execute(activity) instead.
     */
    public PurchaseHandler(Activity mainActivity, SpiceManager spiceManager) {
        activity = mainActivity;
        purchaseManager = new PurchaseManager(activity);
        purchaseManager.setListener(paymentListener);
        requestManager = spiceManager;
    }

    public void setStatusListener(PurchaseStatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Maps an airtime request code to the gateway name sent with the regular and one-time
     * requests. Each of 105, 106 and 107 gives its own name; any other code gives an empty string.
     */
    private String getGatewayName(int gateway_id) {
        if(gateway_id == 105)
            return "smart";
        if(gateway_id == 107)
            return "talkntext";
        if(gateway_id == 106)
            return "sun";
        return "";
    }

    /**
     * Checks out the current CartManager contents. The listener and code are stored before
     * dispatch, so they stay set even when the code matches no branch and nothing else happens.
     * Codes 101 and 102 go to requestPaysbuy; 103, 104 and 109 to requestWebPayment; 105 to 107 to
     * the airtime dialog or claim; 108 to requestFirstNewsPayment; 110 and 111 to
     * requestEmallPayment; and 112 to requestIPayPayment. itemTag is passed on as the phone or
     * callback tag where a flow takes one.
     */
    public void startPurchase(int requestCode, String itemTag, PurchaseCompleteListener listener) {
        completeListener = listener;
        this.requestCode = requestCode;
        if (requestCode == 101) {
            requestPaysbuy(requestCode, itemTag);
        } else if (requestCode == 102){
            requestPaysbuy(requestCode, itemTag);
        }

        else if (requestCode == 103) {
            requestWebPayment(requestCode, itemTag);
        } else if (requestCode == 104) {
            requestWebPayment(requestCode, itemTag);
        }

        else if (requestCode == 109){
            requestWebPayment(requestCode, itemTag);
        }

        else if (requestCode == 105){// 105
            showAirtimeDialog(requestCode);
        } else if (requestCode == 106){ //106
            showAirtimeDialog(requestCode);
        } else if (requestCode == 107){ // 107
            showAirtimeDialog(requestCode);
        } else if (requestCode == 108) {
            requestFirstNewsPayment(requestCode, itemTag);
        }

        else if (requestCode == 111) {
            requestEmallPayment(requestCode, MODE_BUNDLE, itemTag);
        }else if (requestCode == 110){
            requestEmallPayment(requestCode, MODE_NORMAL, itemTag);
        } else if (requestCode == 112) {
            requestIPayPayment(requestCode);
        }



    }

    /**
     * Sends the whole cart as one request and lets paysbuyCallback open the payment page.
     */
    private void requestPaysbuy(int requestCode, String phoneTag){
        showProgress(4);
        // single-issue items go to the front of the list
        List<PayItemInfo> items = new ArrayList<>();
        // Each single-issue item is inserted at index 0, so those items end up in reverse cart
        // order ahead of the rest. For example, a cart of A (3 issues), B (1) and C (1) gives [C,
        // B, A]. Every cart flow below builds its list the same way.
        for (PayItemInfo item : CartManager.payItems) {
            if (item.getIssueCount() == 1) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }
        // The total is sent as text, so 99.5 becomes "99.5". The access token is read through a
        // chain of getters, which needs a signed-in user with a session when checkout starts.
        RequestHandle<PaysbuyRequestInfo> handle = AppContext.getInstance().getPaymentService().requestPaysbuy(ServiceLocator.getInstance().getUserService().getCurrentUser().getSession().getAccessToken(),Double.toString(CartManager.getTotalPrice()),items,phoneTag);
        handle.setListener(paysbuyCallback);
        handle.execute(activity);
    }
    /**
     * mode is the request code (103, 104 or 109). It is sent to the server, stored as the type
     * extra, and used as the result code, so all three gateways carry their own code back to the
     * Activity.
     */
    private void requestWebPayment(final int mode, String callbackUrlTag) {
        showProgress(4);
        List<PayItemInfo> items = new ArrayList<>();
        for (PayItemInfo item : CartManager.payItems) {
            if (item.getIssueCount() == 1) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }
        SpiceRequest<PaymentResultCore> request = ObServicePaymentContext
                .getInstance()
                .requestPaymentShoppingCart(ServiceLocator.getInstance().getUserService().getCurrentUser().getSession().getAccessToken(),
                        callbackUrlTag, CartManager.getTotalPrice(),
                        "http://store.example/info.aspx", items,mode);
        requestManager.execute(request, new RequestListener<PaymentResultCore>() {

            @Override
            public void onRequestSuccess(PaymentResultCore result) {
                onPaymentResult(result);
            }

            // A failed request only dismisses the progress dialog; no message is shown and no
            // listener is called.
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress(4);
            }

            // The web view gets both the fixed store callback address and the payment address the
            // server returned.
            public void onPaymentResult(PaymentResultCore result) {
                hideProgress(4);
                if (result.getResult().isSuccess()) {
                    String url = result.getResult().getUrl();
                    Intent intent = new Intent(activity, BuyWebMainView.class);
                    intent.putExtra("key_callback_url","http://store.example/info.aspx");
                    intent.putExtra("url",url);
                    intent.putExtra("type", mode);
                    activity.startActivityForResult(intent,mode);
                    if (completeListener!=null)
                        completeListener.onPaymentStarted();
                } else {
                    Toast.makeText(activity,result.getResult().getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Called back from the airtime dialog. The gateway name comes from the requestCode field that
     * startPurchase set to 105, 106 or 107. The parameter is the code the dialog returns, and it
     * becomes the result code. The type extra is fixed at 105 whichever gateway was used.
     */
    private void requestRegularSmart(final int requestCode) {
        showProgress(4);
        List<PayItemInfo> items = new ArrayList<>();
        for (PayItemInfo item : CartManager.payItems) {
            if (item.getIssueCount() == 1) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }
        SpiceRequest<SmartPaymentTransactionCore> request = ObServicePaymentContext
                .getInstance().requestPaymentRegularShoppingCart(getGatewayName(this.requestCode),
                        ServiceLocator.getInstance().getUserService().getCurrentUser().getSession().getAccessToken(), CartManager.getTotalPrice(),
                        "http://store.example/info.aspx", items);
        requestManager.execute(request, new RequestListener<SmartPaymentTransactionCore>() {

            @Override
            public void onRequestSuccess(SmartPaymentTransactionCore result) {
                onSmartTransaction(result);
            }

            // A transport failure shows a fixed toast; a server refusal instead shows the server
            // message in a modal alert from AlertDialogs.
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress(4);
                Toast.makeText(activity,"Regular Connection fail.",Toast.LENGTH_LONG).show();
            }

            public void onSmartTransaction(SmartPaymentTransactionCore result) {
                hideProgress(4);
                if (result.getResult().isSuccess()) {
                    String uri = result.getResult().getUri();
                    Intent intent = new Intent(activity, BuyWebMainView.class);
                    intent.putExtra("key_callback_url","http://store.example/info.aspx");
                    intent.putExtra("url",uri);
                    intent.putExtra("type", 105);
                    activity.startActivityForResult(intent,requestCode);
                    if (completeListener!=null)
                        completeListener.onPaymentStarted();
                } else {
                    String message = result.getResult().getMessage();
                    AlertDialogs.show(activity,
                            false, "", message,activity.getResources().getString(ResourceIds.StringIds.ok),	"", false,true, null, null);
                }
            }
        });
    }

    /**
     * Follows the same steps as requestRegularSmart but through the one-time-click request, with
     * type extra 106. On success it opens the web view without calling
     * completeListener.onPaymentStarted.
     */
    private void requestOneTimeSmart(final int requestCode) {
        showProgress(4);
        List<PayItemInfo> items = new ArrayList<>();
        for (PayItemInfo item : CartManager.payItems) {
            if (item.getIssueCount() == 1) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }
        SpiceRequest<SmartPaymentTransactionCore> request = ObServicePaymentContext
                .getInstance().requestPaymentOneTimeClickShoppingCart(getGatewayName(this.requestCode),
                        ServiceLocator.getInstance().getUserService().getCurrentUser().getSession().getAccessToken(), CartManager.getTotalPrice(),
                        "http://store.example/info.aspx", items);
        requestManager.execute(request, new RequestListener<SmartPaymentTransactionCore>() {

            @Override
            public void onRequestSuccess(SmartPaymentTransactionCore result) {
                onSmartTransaction(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress(4);
                Toast.makeText(activity,"OneTimeClick Connection fail.",Toast.LENGTH_LONG).show();
            }
            public void onSmartTransaction(SmartPaymentTransactionCore result) {
                hideProgress(4);
                if (result.getResult().isSuccess()) {
                    String uri = result.getResult().getUri();
                    Intent intent = new Intent(activity, BuyWebMainView.class);
                    intent.putExtra("key_callback_url", "http://store.example/info.aspx");
                    intent.putExtra("url", uri);
                    intent.putExtra("type", 106);
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    String message = result.getResult().getMessage();
                    AlertDialogs.show(activity,
                            false, "", message, activity.getResources().getString(ResourceIds.StringIds.ok), "", false, true, null, null);
                }
            }
        });
    }

    /**
     * A stored FragmentTabs.smartMsisdn skips the dialog and claims at once with that number.
     * Otherwise the dialog asks the user to choose, and airtimeListener receives the choice. A
     * touch outside the dialog does not dismiss it.
     */
    private void showAirtimeDialog(final int requestCode) {
        if (FragmentTabs.smartMsisdn == null) {
            SMARTAirtimeDialog dialog = new SMARTAirtimeDialog(activity, airtimeListener,requestCode);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            requestSmartClaim(FragmentTabs.smartMsisdn, ServiceLocator.getInstance().getUserService().getCurrentUser().getSession().getAccessToken());
        }
    }
    /**
     * Claims the cart total against the number and FragmentTabs.smartClaimKey rather than opening
     * a web page. Success goes straight to resultListener.onClaimSuccess; otherwise the server's
     * message is shown.
     */
    private void requestSmartClaim(String msisdn, final String accessToken) {
        showProgress(4);
        List<PayItemInfo> items = new ArrayList<>();
        for (PayItemInfo item : CartManager.payItems) {
            if (item.getIssueCount() == 1) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }
        SpiceRequest<SmartClaimCore> request = ObServicePaymentContext
                .getInstance()
                .requestSmartClaimWithAccessToken(accessToken, msisdn,
                        FragmentTabs.smartClaimKey, CartManager.getTotalPrice(), items);
        requestManager.execute(request, new RequestListener<SmartClaimCore>() {
            @Override
            public void onRequestSuccess(SmartClaimCore result) {
                onSmartClaim(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress(4);
                Toast.makeText(activity,"RequestClaimWithAccessToken Fail.",Toast.LENGTH_LONG).show();
            }

            public void onSmartClaim(SmartClaimCore result) {
                hideProgress(4);
                if (result.getResult().isSuccess()) {
                    if (resultListener!=null)
                        resultListener.onClaimSuccess();
                } else {
                    Toast.makeText(activity,result.getResult().getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends the same cart request as requestWebPayment, with code 108 and the publisher callback
     * address, but sets no type extra on the web view.
     */
    private void requestFirstNewsPayment(final int requestCode, String callbackUrlTag) {
        showProgress(4);
        List<PayItemInfo> items = new ArrayList<>();
        for (PayItemInfo item : CartManager.payItems) {
            // A null cart entry ends the flow before any request is sent: the message is shown,
            // the progress dialog is dismissed, and the items gathered so far are dropped.
            if (item == null) {
                Toast.makeText(activity,"No price list",Toast.LENGTH_LONG).show();
                hideProgress(4);
                return;
            }
            if (item.getIssueCount() == 1) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }
        SpiceRequest<PaymentResultCore> request = ObServicePaymentContext
                .getInstance()
                .requestPaymentShoppingCart(ServiceLocator.getInstance().getUserService().getCurrentUser().getSession().getAccessToken(),
                        callbackUrlTag, CartManager.getTotalPrice(),
                        "http://publisher.example/info.aspx", items, requestCode);
        requestManager.execute(request, new RequestListener<PaymentResultCore>() {

            @Override
            public void onRequestSuccess(PaymentResultCore result) {
                onPaymentResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress(4);
            }

            public void onPaymentResult(PaymentResultCore result) {
                hideProgress(4);
                if (result.getResult().isSuccess()) {
                    String url = result.getResult().getUrl();
                    Intent intent = new Intent(activity, BuyWebMainView.class);
                    intent.putExtra("key_callback_url","http://publisher.example/info.aspx");
                    intent.putExtra("url",url);
                    activity.startActivityForResult(intent,requestCode);
                    if (completeListener!=null)
                        completeListener.onPaymentStarted();
                } else {
                    Toast.makeText(activity,result.getResult().getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Unlike the other flows, it shows no progress and registers no callback here.
     * ObEmallPaymentService receives the account id, product type, the first listed purchase code,
     * an issue count and the mode. An empty cart makes items.get(0) throw, and a null entry stops
     * the flow with a toast.
     */
    private void requestEmallPayment(int requestCode, int paymentMode, String callbackUrlTag) {
        List<PayItemInfo> items = new ArrayList<>();
        for (PayItemInfo item : CartManager.payItems) {
            if (item == null) {
                Toast.makeText(activity, "No price list", Toast.LENGTH_LONG).show();
                return;
            }
            if (item.getIssueCount() == 1) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }

        // "0" magazine, "1" book, "2" subscription
        String productType = items.get(0).getProductType().equals("Book") ?
                CartManager.bookItems.get(0).getMagazineType() == 0 ? "0" : "1" : "2";
        int issue = CartManager.payItems != null && CartManager.payItems.size() != 0 ? CartManager.payItems.get(0).getIssueCount() : 1;
        // Worked case for productType: if the first listed item is "Book" and CartManager's first
        // book has magazine type 1, the type is "1". Any product type other than "Book" gives "2".
        // The issue count is sent as text, so 12 becomes "12".
        ObEmallPaymentService.getInstant().requestPaymentEmall(activity, ServiceLocator.getInstance().getUserService().getCurrentUser().getAccountId(),
                productType, items.get(0).getPurchaseCode(), String.valueOf(issue), paymentMode);

        // Nothing above shows a dialog, so this only dismisses one left open by an earlier flow.
        hideProgress(4);

    }



    /**
     * startPurchase always passes 112 here; it becomes both the type extra and the result code.
     */
    private void requestIPayPayment(final int mode) {
        showProgress(4);
        List<PayItemInfo> items = new ArrayList<>();
        for (PayItemInfo item : CartManager.payItems) {
            if (item.getIssueCount() == 1) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }
        SpiceRequest<iPayPaymentCore> request = ObServicePaymentContext
                .getInstance()
                .requestPaymentIPayShoppingCart(
                        ServiceLocator.getInstance().getUserService().getCurrentUser().getSession().getAccessToken(), CartManager.getTotalPrice(),
                        "http://malaysia_ipay.result/info.aspx", items);

        requestManager.execute(request, new RequestListener<iPayPaymentCore>() {
            @Override
            public void onRequestSuccess(iPayPaymentCore result) {
                onIPayResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress(4);
            }

            public void onIPayResult(iPayPaymentCore result) {
                hideProgress(4);
                if (result.getResult().isSuccess()) {
                    iPayPaymentInfo iPayPaymentInfo = result.getResult();

                    String url = iPayPaymentInfo.getpaymentUrl();
                    // Form body for the payment page. For example, paymentId 77 and signature s1
                    // give "paymentId=77&signature=s1". The values are joined as they come, with
                    // no encoding applied here, and encode=false travels with them.
                    String postData = "paymentId=" + iPayPaymentInfo.getpaymentId() +
                            "&" + "signature=" + iPayPaymentInfo.getsignature();

                    Intent intent = new Intent(activity, BuyWebMainView.class);
                    intent.putExtra("key_callback_url","http://malaysia_ipay.result/info.aspx");
                    intent.putExtra("url",url);
                    intent.putExtra("postData", postData);
                    intent.putExtra("encode", false);
                    intent.putExtra("type", mode);
                    activity.startActivityForResult(intent,mode);
                    if (completeListener!=null)
                        completeListener.onPaymentStarted();
                } else {
                    Toast.makeText(activity,result.getResult().getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    public void setResultListener(PurchaseResultListener listener) {
        resultListener = listener;
    }
    /**
     * Forces magazine type 1 on bookInfo before building magazineIssue, so later success callbacks
     * report a book. The price's method string picks the path: "AIS" goes to carrier billing,
     * "FREE" to a server check and immediate free purchase, and any other value to verifyPurchase,
     * which adds the item to the cart. A null method string throws.
     */
    public void purchaseBook(PriceInfo priceInfo, BookInfo bookInfo,
                             String channelPath) {
        this.priceInfo = priceInfo;
        this.bookInfo = bookInfo;
        this.sourceTag = channelPath;
        // parseToolderPrice converts to the melnevex.lib.data.PriceInfo that BuyItemInfo and the
        // payment services take. No subscription is attached, so recordPurchase files this item as
        // a single "Book".
        melnevex.lib.data.PriceInfo item = priceInfo.parseToolderPrice();
        buyItem = new BuyItemInfo(null, item);
        bookInfo.setMagazineType(1);
        magazineIssue = bookInfo
                .parseToOlderMagazineIssueInfo();
        if (item.getMethod().equals("AIS")) {
            beginPurchase(buyItem, channelPath);
        } else if (item.getMethod().equals("FREE")) {
            processFreePurchase();
        } else {
            verifyPurchase();
        }
    }

    /**
     * Builds a minimal BookInfo (title, cover, magazine type 4, type "audio") from the dialog
     * data. It then asks the audio service whether this user can still buy the audio before adding
     * it to the cart. This entry point has no carrier or free path and leaves magazineIssue
     * unchanged.
     */
    public void purchaseAudio(PriceInfo priceInfo, AudioPriceDialogInfo book,
                              String channelPath) {
        this.priceInfo = priceInfo;
        bookInfo = new BookInfo();
        bookInfo.setMagazineName(book.getTitle());
        bookInfo.setCoverUrl(book.getImageUrl());
        bookInfo.setMagazineType(4);
        bookInfo.setType("audio");
        sourceTag = channelPath;
        melnevex.lib.data.PriceInfo item = priceInfo.parseToolderPrice();
        buyItem = new BuyItemInfo(null, item);
        showProgress(9);
        SpiceRequest<CanPurchaseResult> request = ServiceLocator
                .getInstance().getContentServices().getAudioService()
                .requestCheckCanPurchase(ServiceLocator.getInstance().getUserService().getCurrentUser().getUserId(), PaymentMethods.platform,
                        book.getAudioIdFromLinkUrl(), 2);
        requestManager.execute(request, new RequestListener<CanPurchaseResult>() {
            @Override
            public void onRequestSuccess(CanPurchaseResult data) {
                onCanPurchase(data);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The failure is both shown to the user and logged, and the progress dialog is
                // closed between the two.
                Toast.makeText(activity,spiceException.toString(),Toast.LENGTH_LONG).show();
                hideProgress(9);
                Log.i(logTag, "audioRequestCheckCanPurchase onRequestFailure : "
                        + spiceException.toString());
            }
            public void onCanPurchase(CanPurchaseResult data) {
                hideProgress(9);
                // The item is recorded in the cart only when the service says it can be bought;
                // the log line below runs on both outcomes.
                if (data.getData().canPurchase()) {
                    recordPurchase();
                    resultListener.onAddedToCart();
                } else {
                    Toast.makeText(activity,"You already have this book in your library",Toast.LENGTH_LONG).show();
                }
                Log.i(logTag, "audioRequestCheckCanPurchase onRequestSuccess : "
                        + data.getData().toString());
            }

        });
    }
    /**
     * A single magazine issue is a subscription purchase with no subscription data, which
     * recordPurchase then files as a quantity-one "Book" item.
     */
    public void purchaseMagazine(PriceInfo priceInfo, MagazineInfo magazine,
                                 BookInfo bookInfo, String phoneTag) {
        purchaseSubscription(priceInfo, magazine, bookInfo, null, phoneTag);
    }
    /**
     * Follows the same branching as purchaseBook but sets magazine type 0, so success reports a
     * magazine. When subscription is given, its issue amount becomes the quantity in
     * recordPurchase and purchaseWithoutConfirm.
     */
    public void purchaseSubscription(PriceInfo priceInfo, MagazineInfo magazine,
                                     BookInfo bookInfo, AutoSubscriptionsInfo subscription,
                                     String phoneTag) {
        this.priceInfo = priceInfo;
        this.bookInfo = bookInfo;
        this.sourceTag = phoneTag;
        melnevex.lib.data.PriceInfo item = priceInfo.parseToolderPrice();
        SubscriptionInfo subscribe = null;
        if (subscription != null) {
            subscribe = subscription.parseToOlderSubscription();
        }
        buyItem = new BuyItemInfo(subscribe, item);
        bookInfo.setMagazineType(0);
        magazineIssue = bookInfo.parseToOlderMagazineIssueInfo();
        if (item.getMethod().equals("AIS")) {
            beginPurchase(buyItem, phoneTag);
        } else if (item.getMethod().equals("FREE")) {
            processFreePurchase();
        } else {
            verifyPurchase();
        }
    }

    /**
     * Turns buyItem into one cart entry. For example, a subscription of 12 issues becomes
     * PayItemInfo(code, 12, "Subscribe"); without a subscription it is (code, 1, "Book"). The
     * price, source tag and book go into CartManager alongside it.
     */
    private void recordPurchase() {
        PayItemInfo payItem;
        if (buyItem.getSubscription() == null) {
            payItem = new PayItemInfo(buyItem.getPriceInfo()
                    .getPurchaseCode(), 1, "Book");
        } else {
            payItem = new PayItemInfo(buyItem.getPriceInfo()
                    .getPurchaseCode(), buyItem.getSubscription()
                    .getIssueAmount(), "Subscribe");
        }
        CartManager.addItem(priceInfo, sourceTag, bookInfo, payItem);
    }
    /**
     * Asks the purchase service whether this code may be bought. A pass records the item and calls
     * resultListener.onAddedToCart. A refusal whose message contains "already purchase" also calls
     * onAlreadyPurchased, and every refusal shows its message.
     */
    private void verifyPurchase() {
        showProgress(9);
        RequestHandle<ApiResult> handle = AppContext.getInstance().getPurchaseService().checkPurchase(buyItem.getPriceInfo().getPurchaseCode());
        handle.setListener(new ResponseListener<ApiResult>() {
            @Override
            public void onResponse(Response<ApiResult> response) {
                hideProgress(9);
                if (response.isSuccess()) {
                    ApiResult result = response.getData();
                    if (result.isSuccess()) {
                        recordPurchase();
                        if (resultListener!=null)
                            resultListener.onAddedToCart();
                    } else {
                        if(result.getMessage().contains("already purchase")) {
                            if (resultListener!=null)
                                resultListener.onAlreadyPurchased();
                        }
                        Toast.makeText(activity,result.getMessage(),Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity,"Connection problems, Please try again.",Toast.LENGTH_LONG).show();
                }
            }
        });

        handle.execute(activity);
    }

    /**
     * Does nothing while PurchaseManager is already processing, so a second tap during a carrier
     * purchase keeps the first purchase's item and name.
     */
    private void beginPurchase(BuyItemInfo item, String channelPath) {
        if (!purchaseManager.isProcessing()) {
            this.buyItem = item;
            productName = channelPath;
            checkAndConfirm();
        }
    }
    /**
     * Runs the same check as verifyPurchase, but a passing check buys straight away through
     * purchaseWithoutConfirm instead of adding to the cart.
     */
    private void processFreePurchase() {
        showProgress(9);
        RequestHandle<ApiResult> handle = AppContext.getInstance().getPurchaseService().checkPurchase(buyItem.getPriceInfo().getPurchaseCode());
        handle.setListener(new ResponseListener<ApiResult>() {
            @Override
            public void onResponse(Response<ApiResult> response) {
                hideProgress(9);
                if (response.isSuccess()) {
                    ApiResult result = response.getData();
                    if (result.isSuccess()) {
                        purchaseWithoutConfirm();
                    } else {
                        if(result.getMessage().contains("already purchase")) {
                            if (resultListener!=null)
                                resultListener.onAlreadyPurchased();
                        }
                        Toast.makeText(activity,result.getMessage(),Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity,"Connection problems, Please try again.",Toast.LENGTH_LONG).show();
                }
            }
        });
        handle.execute(activity);
    }
    /**
     * Passes a null phone tag. For a subscription, its issue amount is the quantity.
     */
    private void purchaseWithoutConfirm() {
        if (buyItem.getSubscription() == null) {
            purchaseSingle(buyItem.getPriceInfo(), null);
        } else {
            purchaseSubscribed(buyItem.getPriceInfo(), buyItem
                    .getSubscription().getIssueAmount(), null);
        }
    }
    /**
     * Shows the progress dialog that paysbuyCheckCallback or paysbuyCallback later dismisses. A
     * zero price goes to the free purchase request; any other price goes to a paysbuy payment
     * page.
     */
    private void purchaseSingle(
            melnevex.lib.data.PriceInfo priceInfo, String phoneTag) {
        showProgress(4);
        if (isZeroPrice(priceInfo.getPrice())) {
            sendPaysbuyCheck(priceInfo, 1, "Book");
        } else {
            sendPaysbuyRequest(priceInfo, 1, "Book", phoneTag);
        }
    }
    private void purchaseSubscribed(melnevex.lib.data.PriceInfo priceInfo, int quantity,
                                    String phoneTag) {
        showProgress(4);
        if (isZeroPrice(priceInfo.getPrice())) {
            sendPaysbuyCheck(priceInfo, quantity, "Subscribe");
        } else {
            sendPaysbuyRequest(priceInfo, quantity, "Subscribe", phoneTag);
        }
    }
    /**
     * Exact comparison: 0.0 and -0.0 count as zero, 0.001 does not.
     */
    private boolean isZeroPrice(double price) {
        return price == 0;
    }
    /**
     * Builds a one-item list instead of reading the cart, and sends this item's price as the
     * total, so 35.0 becomes "35.0".
     */
    private void sendPaysbuyRequest(
            melnevex.lib.data.PriceInfo priceInfo, int quantity,
            String productType, String phoneTag) {
        List<PayItemInfo> items = new ArrayList<>();
        items.add(new PayItemInfo(priceInfo.getPurchaseCode(), quantity, productType));
        RequestHandle<PaysbuyRequestInfo> handle = AppContext.getInstance().getPaymentService().requestPaysbuy(ServiceLocator.getInstance().getUserService().getCurrentUser().getSession().getAccessToken(),Double.toString(priceInfo.getPrice()),items,phoneTag);
        handle.setListener(paysbuyCallback);
        handle.execute(activity);
    }
    /**
     * Sends no amount; requestFreePurchase takes only the token and the one-item list.
     */
    private void sendPaysbuyCheck(
            melnevex.lib.data.PriceInfo priceInfo, int quantity, String productType) {
        List<PayItemInfo> items = new ArrayList<>();
        items.add(new PayItemInfo(priceInfo.getPurchaseCode(), quantity, productType));
        RequestHandle<PaysbuyRequestInfo> handle = AppContext.getInstance().getPaymentService().requestFreePurchase(ServiceLocator.getInstance().getUserService().getCurrentUser().getSession().getAccessToken(), items);
        handle.setListener(paysbuyCheckCallback);
        handle.execute(activity);
    }
    /**
     * Reached from checkAndConfirm when the mobile number is verified, and from PurchaseManager's
     * onConfirmPurchase. The purchase code is captured when the dialog opens, so Buy confirms that
     * code even if buyItem changes while the dialog is up. Payment type 0 or 1 adds a charging
     * note; other types add none.
     */
    private void showConfirmDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        final String purchaseCode = buyItem.getPriceInfo()
                .getPurchaseCode();
        String message = "Do you want to buy  " + productName + "(excluded VAT)";
        int paymentType = purchaseManager.getPaymentType();
        if (paymentType == 0) {
            message += "\n\n**The content fee will be charged on your statement.";
        } else if (paymentType == 1) {
            message += "\n\n**The content fee will be deducted from your account balance.";
        }
        // Not cancelable, so only the Buy and Cancel buttons close it; Cancel does not call
        // PurchaseManager.
        alert.setMessage(message).setCancelable(false)
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        purchaseManager.confirmPurchase(purchaseCode);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alert.setTitle("Confirm Your Purchase");
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
    /**
     * Codes 7, 9 and 12 each pick their own message. Every other code, including the 4 used by the
     * payment flows, shows the generic loading text.
     */
    private void showProgress(int progress) {
        Resources res = activity.getResources();
        if (progress == 7) {
            progressDialog = ProgressDialog.show(activity, res.getString(ResourceIds.StringIds.progress_title), "Sending Sms...");
        } else if(progress == 9) {
            progressDialog = ProgressDialog.show(activity, res.getString(ResourceIds.StringIds.progress_title), "Checking transaction please wait...");
        } else if(progress == 12) {
            progressDialog = ProgressDialog.show(activity, res.getString(ResourceIds.StringIds.progress_title), "Purchaseing...");
        } else {
            progressDialog = ProgressDialog.show(activity, res.getString(ResourceIds.StringIds.progress_title), "Loading, Please wait...");
        }
    }
    /**
     * The code argument is not read. Whichever dialog is tracked is dismissed and the field
     * cleared, so a call with nothing shown does nothing.
     */
    public void hideProgress(int progress) {
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * First step of carrier billing. After a passing server check, a verified mobile number goes
     * straight to confirmation; otherwise chargeOrEnterMobile decides how to get the number. A
     * refusal only shows its message, with no already-purchased callback.
     */
    private void checkAndConfirm() {
        showProgress(9);
        RequestHandle<ApiResult> handle = AppContext.getInstance().getPurchaseService().checkPurchase(buyItem.getPriceInfo().getPurchaseCode());
        handle.setListener(new ResponseListener<ApiResult>() {
            @Override
            public void onResponse(Response<ApiResult> response) {
                hideProgress(9);
                if(response.isSuccess()){
                    ApiResult result = response.getData();
                    if (result.isSuccess()){
                        if (purchaseManager.isMobileVerified()) {
                            showConfirmDialog();
                        } else {
                            chargeOrEnterMobile();
                        }
                    }
                    else {
                        Toast.makeText(activity,result.getMessage(),Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity,"connection have problem, Please try agine ",Toast.LENGTH_LONG).show();
                }
            }
        });
        handle.execute(activity);
    }

    /**
     * With a SIM card present, PurchaseManager charges using the device number; without one, the
     * user types a number.
     */
    private void chargeOrEnterMobile(){
        if (FileUtils.hasSimCard(activity)) {
            purchaseManager.chargeWithDeviceNumber();
        } else {
            showMobileDialog();
        }
    }
    /**
     * Input is limited to 10 characters with phone input type. Confirm closes the dialog whether
     * or not the number is valid, so an invalid entry means starting the purchase again. A valid
     * number starts an SMS code request, and paymentListener opens the code dialog when
     * PurchaseManager reports onCodeSent.
     */
    private void showMobileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceIds.LayoutIds.dialog_mobile_number, null);
        Button confirm = (Button) view.findViewById(ResourceIds.ViewIds.btn_confirm);
        TextView alert = (TextView) view.findViewById(ResourceIds.ViewIds.txt_alert);
        alert.setText("Please enter your AIS mobile number");
        final EditText mobileEditText = (EditText) view.findViewById(ResourceIds.ViewIds.edt_mobile);
        mobileEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        mobileEditText.setHint("08xxxxxxxx");
        mobileEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String mobile = mobileEditText.getText().toString();
                if(FileUtils.isValidMobileNumber(mobile)){
                    purchaseManager.sendCodeRequest(mobile, PurchaseManager.MODE_SMS);
                    Toast.makeText(activity,"Please wait a moment.",Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(activity,"invalid mobile number.",Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Prefills the number PurchaseManager holds. Confirm checks only that the number field holds a
     * valid mobile number, and submitCode receives just the code. The dialog stays open while the
     * number is invalid, and Cancel closes it without telling PurchaseManager.
     */
    private void showAisCodeDialog() {
        final Dialog dialog = new Dialog(activity, ResourceIds.StyleIds.dialog_style);
        dialog.setContentView(ResourceIds.LayoutIds.dialog_ais_code);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });
        final EditText mobileEditText = (EditText) dialog.findViewById(ResourceIds.ViewIds.edt_phone);
        mobileEditText.setText(purchaseManager.getMobileNumber());
        final EditText codeEditText = (EditText) dialog.findViewById(ResourceIds.ViewIds.edt_code);
        TextView alert = (TextView) dialog.findViewById(ResourceIds.ViewIds.txt_title);
        alert.setText("Enter AIS Code");
        TextView errorMassage = (TextView) dialog.findViewById(ResourceIds.ViewIds.txt_error);
        // The error label starts hidden; problems are reported by toasts instead.
        errorMassage.setVisibility(View.GONE);
        Button confirm = (Button) dialog.findViewById(ResourceIds.ViewIds.btn_confirm);
        Button cancel = (Button) dialog.findViewById(ResourceIds.ViewIds.btn_cancel);
        TextView codeLabel = (TextView) dialog.findViewById(ResourceIds.ViewIds.txt_code_label);
        codeLabel.setText("code");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String mobile = mobileEditText.getText().toString();
                String code = codeEditText.getText().toString();
                if (FileUtils.isValidMobileNumber(mobile)) {
                    if (code == null) {
                        Toast.makeText(activity,"invalide code",Toast.LENGTH_SHORT).show();
                    } else {
                        purchaseManager.submitCode(code);
                        dialog.dismiss();
                    }
                } else {
                    Toast.makeText(activity,"Invalid mobile number.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


}
