/*
 * Gives every purchase, payment, subscription, download and track callback an empty body, so a
 * screen overrides only the ones it handles. The one default with behaviour is a chain:
 * onPurchaseCompleted() checks the shared CartManager.priceItems list and, when it is not empty,
 * calls onShowPurchaseOptions(), which in turn calls onPackageDialogRequested(). Which link a
 * subclass overrides decides where that chain stops.
 */
package melnevex.libv3;

import android.view.View;

import com.shop.CartManager;

import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.WidgetInfo;

/**
 * Purchase events of the price and cart dialogs. Screens override the ones they act on; a finished
 * purchase with no override of onPurchaseCompleted shows the purchase options (the cart) when the
 * cart holds items; a cart add shows them too. Unless overridden, they are the package (cart) dialog.
 */
public abstract class PurchaseListener implements PurchaseCallback {
    public void onPurchaseCompleted() {
        // Reads the static cart list at call time; an empty cart ends the chain with nothing
        // shown.
        if (!CartManager.priceItems.isEmpty()) {
            onShowPurchaseOptions();
        }
    }
    public void onAlertConfirmed() {}
    public void onBookPurchased(BookInfo bookInfo, int index) {}
    public void onBookInfo(String bookInfo) {}
    /**
     * Overloaded: this form takes a widget id string, the next one a WidgetInfo with its list
     * index.
     */
    public void onWidgetPurchased(String widgetId) {}
    public void onWidgetPurchased(WidgetInfo widgetInfo, int index) {}
    public void onWidgetInfoPurchased(WidgetInfo widgetInfo, int index) {}
    public void onPurchaseStarted() {}
    public void onPurchaseCancelled() {}
    public void onPurchaseFailed() {}
    public void onPaymentStarted() {}
    public void onPaymentCancelled() {}
    public void onPaymentFailed() {}
    public void onLoginRequired() {}
    public void onLoginRequested() {}
    public void onRegisterRequired() {}
    public void onTopUpRequired() {}
    public void onTopUpRequested() {}
    public void onTopUpCompleted() {}
    /**
     * Carries the current and next sku with the widget id; the click callbacks further down take
     * the same three after the tapped View.
     */
    public void onSkuChanged(String skuCurrent, String skuNext, int widgetId) {}
    public void onSubscribeSelected() {}
    public void onRedeemSelected() {}
    public void onCategorySelected(String category, String categoryName, int index) {}
    public void onRestoreSelected() {}
    public void onDialogClosed() {}
    /**
     * Overriding this without calling super skips onPackageDialogRequested(); overriding only
     * onPackageDialogRequested() keeps the whole chain from onPurchaseCompleted().
     */
    public void onShowPurchaseOptions() { onPackageDialogRequested(); }
    public void onPackageDialogRequested() {}
    public void onCoinPurchaseSelected() {}
    public void onCreditPurchaseSelected() {}
    public void onGiftSelected() {}
    public void onShareSelected() {}
    /**
     * Carries both the widget id and whether it is already bought, so one callback serves both
     * outcomes.
     */
    public void onItemOwnershipChecked(String widgetId, boolean isAlreadyPurchased) {}
    public void onPriceSelected(int priceIndex, int priceType) {}
    public void onTrialSelected() {}
    public void onSampleSelected() {}
    public void onDownloadSelected() {}
    public void onOptionSelected(int selectedIndex) {}
    public void onSubscriptionStarted() {}
    public void onSubscriptionCompleted() {}
    public void onSubscriptionCancelled() {}
    public void onSubscriptionFailed() {}
    public void onResultMessage(String message, boolean isOk) {}
    public void onProgress(int index, int totalSize) {}
    public void onDownloadStarted() {}
    public void onDownloadCompleted() {}
    public void onDownloadFailed() {}
    public void onWidgetSelected(int widgetId) {}
    /**
     * The track callbacks share one shape: the tapped View, the book and track ids, and the
     * track's index.
     */
    public void onTrackPlay(View v, String bookId, String trackId, int index) {}
    public void onTrackPause(View v, String bookId, String trackId, int index) {}
    public void onTrackStop(View v, String bookId, String trackId, int index) {}
    public void onTrackDownload(View v, String bookId, String trackId, int index) {}
    public void onTrackDelete(View v, String bookId, String trackId, int index) {}
    public void onTrackPurchase(View v, String bookId, String trackId, int index) {}
    public void onTrackShare(View v, String bookId, String trackId, int index) {}
    public void onTrackInfo(View v, String bookId, String trackId, int index) {}
    public void onBuyClicked(View v, String skuCurrent, String skuNext, int widgetId) {}
    public void onRentClicked(View v, String skuCurrent, String skuNext, int widgetId) {}
    public void onSubscribeClicked(View v, String skuCurrent, String skuNext, int widgetId) {}
    public void onGiftClicked(View v, String skuCurrent, String skuNext, int widgetId) {}
    public void onSampleClicked(View v, String skuCurrent, String skuNext, int widgetId) {}
    public void onReadClicked(View v, String skuCurrent, String skuNext, int widgetId) {}
    public void onDownloadClicked(View v, String skuCurrent, String skuNext, int widgetId) {}
    public void onShareClicked(View v, String skuCurrent, String skuNext, int widgetId) {}
}
