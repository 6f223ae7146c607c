/*
 * Sends one updateItemStatus request per call through the SpiceManager, built from the signed-in
 * account, the store code, and the item type and action fixed at construction. When the answer
 * reports success, the listener hears onAdded or onRemoved, depending on which public method began
 * the call.
 */
package melnevex.libv3.utilities;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.model.ResultResponse;

/** Adds an item to, or removes it from, the user's list of items of one type on the server. */
public class ItemActionHelper {

    private final int itemType;
    private final int action;
    private final SpiceManager spiceManager;
    /**
     * Optional; it is read when the answer arrives, so a listener set after the call still hears
     * it.
     */
    private Listener listener;

    public ItemActionHelper(Activity activity, int itemType, int action, SpiceManager spiceManager) {
        this.itemType = itemType;
        this.action = action;
        this.spiceManager = spiceManager;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addItem(Object itemId) {
        send(itemId, true);
    }

    public void removeItem(Object itemId) {
        send(itemId, false);
    }

    /**
     * The request does not depend on added; added only picks the listener method. Needs a
     * signed-in account that has a token.
     */
    private void send(Object itemId, final boolean added) {
        Account account = ServiceManager.getInstance().getSessionManager().getCurrentUser();
        spiceManager.execute(ServiceManager.getInstance().getShopApi().updateItemStatus(account.getToken().getAccessToken(),
                account.getUserId(), PaymentMethods.STORE_CODE, itemType, action, itemId), new RequestListener<ResultResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(ResultResponse response) {
                // A missing listener, a null response or an unsuccessful result ends here without
                // a callback.
                if (listener != null && response != null && response.getData().isSuccess()) {
                    if (added) listener.onAdded();
                    else listener.onRemoved();
                }
            }
        });
    }

    public interface Listener {
        void onRemoved();

        void onAdded();
    }
}
