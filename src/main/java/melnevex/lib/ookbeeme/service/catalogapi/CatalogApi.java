/*
 * Builds authorized request objects for the store catalogue and returns them for the caller to
 * run. Each path is a pattern whose %s slots are filled in argument order, so the order in which
 * values are passed decides where they land, not the order of the parameters. Most calls put the
 * user id and store in the query string; no call here posts a body.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.model.ResultResponse;
import melnevex.lib.ookbeeme.service.model.ShareDetailResponse;
import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

/** The store catalogue: item status, free items, purchase check, linked items and share details. */
public class CatalogApi {

    /** data.success = the item is in the user's list of this item type (the list updateItemStatus edits). */
    public AuthorizedRequest<ResultResponse> checkItemStatus(String token, int type, int userId, String store, int itemId) {
        // Uses the same api/me/list path as updateItemStatus but without an action, so it reads
        // the list that the other call writes.
        return AuthorizedRequest.get(ResultResponse.class, "api/me/list?store=%s&type=%s&id=%s", store, type, itemId);
    }

    /** Adds (action 3) or removes (action 4) the item (its id or code) in the user's list of this item type. */
    public AuthorizedRequest<ResultResponse> updateItemStatus(String token, int userId, String store, int itemType, int action, Object itemId) {
        // No body is posted. The item id is an Object, so either a numeric id or a code string can
        // fill the id slot.
        return AuthorizedRequest.post(ResultResponse.class, null, "api/me/list?store=%s&type=%s&action=%s&id=%s", store, itemType, action, itemId);
    }

    public AuthorizedRequest<ResultResponse> addFreeItem(Account account, String itemId, int type) {
        // Same library add path as LibraryApi.requestAddToLibrary; the user id is taken from the
        // given account.
        return AuthorizedRequest.post(ResultResponse.class, null, "api/library/add?userId=%s&id=%s&type=%s", account.getUserId(), itemId, type);
    }

    public AuthorizedRequest<ResultResponse> checkPurchasable(Account account, String store, String itemId, int type) {
        return AuthorizedRequest.get(ResultResponse.class, "api/store/can-purchase?userId=%s&store=%s&id=%s&type=%s",
                account.getUserId(), store, itemId, type);
    }

    /**
     * Here type is a String, while the other calls take an int type.
     */
    public AuthorizedRequest<CatalogItemResponse> getLinkedBook(String store, String type, String itemId) {
        return AuthorizedRequest.get(CatalogItemResponse.class, "api/store/linked?store=%s&type=%s&id=%s", store, type, itemId);
    }

    public AuthorizedRequest<ShareDetailResponse> getShareDetail(String itemId, String store) {
        // Store is passed first to match store=%s&id=%s, the reverse of the parameter order.
        return AuthorizedRequest.get(ShareDetailResponse.class, "api/store/share?store=%s&id=%s", store, itemId);
    }
}
