/*
 * Turns library operations into authorized request objects: reading the library and its shelves,
 * syncing changes, adding items, checking a purchase and getting a download. Sync and shelf calls
 * flatten the app's model objects into lists of string-keyed maps, which are posted as the body.
 * The other calls put every value in the query string. Each path pattern fills its %s slots in
 * argument order.
 */
package melnevex.lib.ookbeeme.service.libraryapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.RemovedItemInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.SyncLibraryRequestIncludeAudioInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.ValueBooleanCore;
import melnevex.lib.ookbeeme.service.model.DownloadInfoResponse;
import melnevex.lib.ookbeeme.service.model.LibraryResponse;
import melnevex.lib.ookbeeme.service.model.MeResponse;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;
import melnevex.lib.v3.data.adapter.mylibrary.UserMatchingLibraryInfo;

/**
 * The user's library on the back end. Every call runs as the signed-in user (the session's token); the server
 * refuses a user id that is not the token's.
 */
public class LibraryApi {

    /**
     * The user id is a String here, while the add calls take an int or read it from the account.
     */
    public AuthorizedRequest<GetMagazineLibraryCore> requestGetAllLibrary(String userId, String appName, String language) {
        return AuthorizedRequest.get(GetMagazineLibraryCore.class, "api/library?userId=%s&app=%s&lang=%s", userId, appName, language);
    }

    public AuthorizedRequest<ValueBooleanCore> requestSyncLibrary(String token, String userId,
            List<SyncLibraryRequestIncludeAudioInfo> items) {
        // Each change becomes one map; its key names are the JSON field names sent. For example,
        // ("A1", true, "t", "2") becomes {code: A1, isRemove: true, timeStamp: t, itemType: 2}.
        List<Map<String, Object>> body = new ArrayList<Map<String, Object>>();
        // An empty list posts an empty array; a null list throws NullPointerException here, before
        // any request is built.
        for (SyncLibraryRequestIncludeAudioInfo item : items) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("code", item.getIssueCode());
            entry.put("isRemove", item.getIsRemove());
            entry.put("timeStamp", item.getTimeStamp());
            entry.put("itemType", item.getItemType());
            body.add(entry);
        }
        // Only userId goes into the path; the changes travel in the body.
        return AuthorizedRequest.post(ValueBooleanCore.class, body, "api/library/sync?userId=%s", userId);
    }

    /**
     * First sync: sends the codes the device holds, with no time or type, and adds the app code to
     * the query next to the user id.
     */
    public AuthorizedRequest<ValueBooleanCore> requestInitSyncLibrary(String appCode, int userId, List<RemovedItemInfo> items) {
        List<Map<String, Object>> body = new ArrayList<Map<String, Object>>();
        for (RemovedItemInfo item : items) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("code", item.getCode());
            // Any status other than 0 counts as removed: 1 sends isRemove true, and 0 sends false.
            entry.put("isRemove", item.getStatus() != 0);
            body.add(entry);
        }
        // Posts to the same sync path as requestSyncLibrary; only the extra app value in the query
        // tells the two apart.
        return AuthorizedRequest.post(ValueBooleanCore.class, body, "api/library/sync?userId=%s&app=%s", userId, appCode);
    }

    public AuthorizedRequest<CollectionLibraryCore> requestGetCollectionLibrary(String userKey, String token, String userCode) {
        // Reads the shelves of the user named by userKey.
        return AuthorizedRequest.get(CollectionLibraryCore.class, "api/library/collections?userId=%s", userKey);
    }

    public AuthorizedRequest<CollectionLibraryCore> requestSyncCollectionLibrary(String userKey, String token, String userCode,
            List<UserMatchingLibraryInfo> items) {
        // Sends the whole shelf list built by collections(); the answer uses the same model as the
        // read.
        return AuthorizedRequest.post(CollectionLibraryCore.class, collections(items), "api/library/collections?userId=%s", userKey);
    }

    public AuthorizedRequest<ValueBooleanCore> requestRenameCollection(String userKey, String token, String userCode,
            List<UserMatchingLibraryInfo> items) {
        // Posts the same rows as a shelf sync, but to the rename path; each row carries
        // collectionName and oldCollectionName, the new and the old shelf name.
        return AuthorizedRequest.post(ValueBooleanCore.class, collections(items), "api/library/collections/rename?userId=%s", userKey);
    }

    /** Answers whether the user may buy the item (not already owned and the store sells it to this user). */
    public AuthorizedRequest<MeResponse> requestCanPurchase(Account user, String store, String itemId, int type) {
        // Same can-purchase path as CatalogApi.checkPurchasable, but the answer is parsed into
        // MeResponse instead of ResultResponse.
        return AuthorizedRequest.get(MeResponse.class, "api/store/can-purchase?userId=%s&store=%s&id=%s&type=%s",
                user.getUserId(), store, itemId, type);
    }

    public AuthorizedRequest<MeResponse> requestAddToLibrary(Account user, String itemId, int type) {
        // Same add path as CatalogApi.addFreeItem; the user id is read from the given account.
        return AuthorizedRequest.post(MeResponse.class, null, "api/library/add?userId=%s&id=%s&type=%s", user.getUserId(), itemId, type);
    }

    public AuthorizedRequest<LibraryResponse> addAudioToLibrary(int userId, String contentId, int type) {
        // Same add path with an int user id; no store is sent, unlike addProductToLibrary.
        return AuthorizedRequest.post(LibraryResponse.class, null, "api/library/add?userId=%s&id=%s&type=%s", userId, contentId, type);
    }

    public AuthorizedRequest<LibraryResponse> addProductToLibrary(int userId, String store, String contentId, int type) {
        return AuthorizedRequest.post(LibraryResponse.class, null, "api/library/add?userId=%s&store=%s&id=%s&type=%s",
                userId, store, contentId, type);
    }

    /** The download of an item the signed-in user holds; an item not in the library is refused. */
    public AuthorizedRequest<DownloadInfoResponse> requestDownloadInfo(String issueCode) {
        // The path has no user id, so which library is checked follows from the request's
        // authorization alone.
        return AuthorizedRequest.get(DownloadInfoResponse.class, "api/library/download?code=%s", issueCode);
    }

    /** Shelf rows as the server takes them; a row without an issue code is the shelf itself. */
    private static List<Map<String, Object>> collections(List<UserMatchingLibraryInfo> items) {
        // Builds one map per row, in the list's order; an empty list gives an empty array.
        List<Map<String, Object>> body = new ArrayList<Map<String, Object>>();
        for (UserMatchingLibraryInfo item : items) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("collectionName", item.getShelfName());
            entry.put("oldCollectionName", item.getOldShelfName());
            entry.put("key", item.getIssueCode());
            entry.put("itemType", item.getItemType());
            // The enum status is sent by its constant name; a missing status is put in as null
            // rather than left out.
            entry.put("status", item.getStatus() == null ? null : item.getStatus().name());
            // The time goes under syncTimeStamp here, while requestSyncLibrary sends its time
            // under timeStamp.
            entry.put("syncTimeStamp", item.getTimeStamp());
            body.add(entry);
        }
        return body;
    }
}
