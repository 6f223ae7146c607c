/*
 * Builds AuthorizedRequest objects for shop endpoints; callers run them on a spice manager and
 * read the typed result. One eagerly created instance serves the app. Most paths go through
 * AuthorizedRequest.get, with the %s slots filled from the arguments in order. The per-user
 * message and notification calls instead build a GET request themselves, with no body and an
 * Authorization made from the given token. Only startGetAudioWidgetPackage runs its own request.
 */
package melnevex.libv3.service.shop;

import android.content.Context;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ookbeeme.service.ServiceConfig;
import melnevex.lib.ookbeeme.service.request.Authorization;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;
import melnevex.lib.ookbeeme.services.message.GetCountNewMessageCore;
import melnevex.lib.ookbeeme.services.message.GetMessageCore;
import melnevex.lib.ookbeeme.services.message.GetNotificationsCore;

import org.springframework.http.HttpMethod;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * The shop API: widgets (new releases, categories, sections, paging by offset/limit), search, audio widgets,
 * messages and notifications, and the item checks the price dialogs ask.
 */
public class ObServiceContext {

    private static final ObServiceContext INSTANCE = new ObServiceContext();
    /**
     * Item count of the first page that requestGetWidgetByID asks for; later pages go through
     * requestGetSubWidgetInfo with the caller's offset and limit.
     */
    private static final int PAGE = 48;

    public static ObServiceContext getInstance() {
        return INSTANCE;
    }

    /**
     * Despite its name, this creates nothing: it only passes the context to ServiceConfig.init,
     * and the singleton already exists.
     */
    public void createInstance(Context context) {
        ServiceConfig.init(context);
    }

    public AuthorizedRequest<WidgetRequestResult> requestGetWidgetByID(String code) {
        // Example: code "categories_top" gives
        // "api/shop/widgets/categories_top?offset=0&count=48".
        return AuthorizedRequest.get(WidgetRequestResult.class, "api/shop/widgets/%s?offset=0&count=%s", code, PAGE);
    }

    public AuthorizedRequest<SubWidgetRequestResult> requestGetSubWidgetInfo(String code, int offset, int limit) {
        // Example: the second page of 48 items uses offset 48 and limit 48.
        return AuthorizedRequest.get(SubWidgetRequestResult.class, "api/shop/widgets/%s/items?offset=%s&count=%s", code, offset, limit);
    }

    /**
     * The six new-release helpers differ only in the widget code, built as "0.newrelease_" plus
     * book, magazine or newspaper, plus "_paid" or "_free".
     */
    public AuthorizedRequest<WidgetRequestResult> requestNewreleaseBookPaid() {
        return requestGetWidgetByID("0.newrelease_book_paid");
    }

    public AuthorizedRequest<WidgetRequestResult> requestNewreleaseMagazinePaid() {
        return requestGetWidgetByID("0.newrelease_magazine_paid");
    }

    public AuthorizedRequest<WidgetRequestResult> requestNewreleaseNewspaperPaid() {
        return requestGetWidgetByID("0.newrelease_newspaper_paid");
    }

    public AuthorizedRequest<WidgetRequestResult> requestNewreleaseBookFree() {
        return requestGetWidgetByID("0.newrelease_book_free");
    }

    public AuthorizedRequest<WidgetRequestResult> requestNewreleaseMagazineFree() {
        return requestGetWidgetByID("0.newrelease_magazine_free");
    }

    public AuthorizedRequest<WidgetRequestResult> requestNewreleaseNewspaperFree() {
        return requestGetWidgetByID("0.newrelease_newspaper_free");
    }

    public AuthorizedRequest<WidgetRequestResult> requestCategoriesTop() {
        return requestGetWidgetByID("categories_top");
    }

    public AuthorizedRequest<WidgetRequestResult> requestSearchBookIDInfo() {
        return requestGetWidgetByID("search_book");
    }

    public AuthorizedRequest<WidgetRequestResult> requestSearchMagazineIDInfo() {
        return requestGetWidgetByID("search_magazine");
    }

    /**
     * The type is fixed by the method; query and category go into the path as given, and offset
     * and limit page through the hits.
     */
    public AuthorizedRequest<SearchBookInfoResult> requestSearchBookInfo(String query, String category, int offset, int limit) {
        return AuthorizedRequest.get(SearchBookInfoResult.class, "api/shop/search?type=book&q=%s&category=%s&offset=%s&count=%s",
                query, category, offset, limit);
    }

    public AuthorizedRequest<SearchMagazineInfoResult> requestSearchMagazineInfo(String query, String category, int offset, int limit) {
        return AuthorizedRequest.get(SearchMagazineInfoResult.class, "api/shop/search?type=magazine&q=%s&category=%s&offset=%s&count=%s",
                query, category, offset, limit);
    }

    public AuthorizedRequest<BookInfoRequestResult> requestBookInfo(String code) {
        return AuthorizedRequest.get(BookInfoRequestResult.class, "api/shop/books/%s", code);
    }

    public AuthorizedRequest<MagazineRequestResult> requestMagazineInfo(String code) {
        return AuthorizedRequest.get(MagazineRequestResult.class, "api/shop/magazines/%s", code);
    }

    /**
     * Expects the ids already joined into one string, as PriceRequester does with commas.
     */
    public AuthorizedRequest<PriceRequestResult> requestPrices(String skus) {
        return AuthorizedRequest.get(PriceRequestResult.class, "api/shop/prices?skus=%s", skus);
    }

    public AuthorizedRequest<ObMeFreeRequestResult> requestGetMelnevexMeFree(String code) {
        return AuthorizedRequest.get(ObMeFreeRequestResult.class, "api/shop/me-free?code=%s", code);
    }

    /** The billing gateway's answer for a Play product: resultCode 0 = may buy. */
    public AuthorizedRequest<CanPurchaseProductGooglePlayRequestResult> requestCanPurhcaseProductGooglePlay(String sku) {
        return AuthorizedRequest.get(CanPurchaseProductGooglePlayRequestResult.class, "api/shop/googleplay/can-purchase?sku=%s", sku);
    }

    public AuthorizedRequest<ObAudioWidgetCoreRequestResult> requestAudioWidget(String link) {
        return AuthorizedRequest.get(ObAudioWidgetCoreRequestResult.class, "api/shop/audio-widgets/%s", link);
    }

    /** Loads the app's audio widget package and hands it to the listener, if any. */
    public void startGetAudioWidgetPackage(SpiceManager spiceManager, final RequestListener<ObAudioWidgetPackageResult> listener) {
        // The app id comes from PaymentMethods.appId, not from an argument.
        AuthorizedRequest<ObAudioWidgetPackageResult> request = AuthorizedRequest.get(ObAudioWidgetPackageResult.class,
                "api/shop/app/%s/widgetpackage", PaymentMethods.appId);
        spiceManager.execute(request, new RequestListener<ObAudioWidgetPackageResult>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // A null listener is allowed: the request still runs and its result is dropped.
                if (listener != null) {
                    listener.onRequestFailure(e);
                }
            }

            @Override
            public void onRequestSuccess(ObAudioWidgetPackageResult result) {
                if (listener != null) {
                    listener.onRequestSuccess(result);
                }
            }
        });
    }

    /** The app's messages after (direction "n") or before ("p") the given id, at most count. */
    public AuthorizedRequest<GetMessageCore> requestMessageInfo(String appCode, String messageId, String direction, int count,
            boolean unreadOnly) {
        return AuthorizedRequest.get(GetMessageCore.class, "api/messages?app=%s&id=%s&dir=%s&count=%s", appCode, messageId, direction, count);
    }

    /**
     * Same query under api/me/, with an Authorization built from the given token instead of going
     * through AuthorizedRequest.get.
     */
    public AuthorizedRequest<GetMessageCore> requestUserMessageInfo(String appCode, String token, String messageId, String direction,
            int count, boolean unreadOnly) {
        return new AuthorizedRequest<GetMessageCore>(GetMessageCore.class, HttpMethod.GET, AuthorizedRequest.path(
                "api/me/messages?app=%s&id=%s&dir=%s&count=%s", appCode, messageId, direction, count), null, new Authorization(token));
    }

    /**
     * Counts relative to messageId for the app; the user variant below adds the userId and the
     * token.
     */
    public AuthorizedRequest<GetCountNewMessageCore> requestCountNewMessage(String appCode, String messageId) {
        return AuthorizedRequest.get(GetCountNewMessageCore.class, "api/messages/count?app=%s&id=%s", appCode, messageId);
    }

    public AuthorizedRequest<GetCountNewMessageCore> requestUserCountNewMessage(String appCode, String token, String messageId, int userId) {
        return new AuthorizedRequest<GetCountNewMessageCore>(GetCountNewMessageCore.class, HttpMethod.GET, AuthorizedRequest.path(
                "api/me/messages/count?app=%s&id=%s&userId=%s", appCode, messageId, userId), null, new Authorization(token));
    }

    /**
     * Notifications of one type, at most pageSize of them, relative to messageId for the given
     * user, authorized with the token.
     */
    public AuthorizedRequest<GetNotificationsCore> requestGetUserNotificationInfo(String appCode, String token, String type,
            String messageId, int pageSize, int userId) {
        return new AuthorizedRequest<GetNotificationsCore>(GetNotificationsCore.class, HttpMethod.GET, AuthorizedRequest.path(
                "api/me/notifications?app=%s&type=%s&id=%s&count=%s&userId=%s", appCode, type, messageId, pageSize, userId), null,
                new Authorization(token));
    }
}
