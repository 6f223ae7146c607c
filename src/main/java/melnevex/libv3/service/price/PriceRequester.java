/*
 * Joins the product ids with commas into one price request on the given AppSpiceManager and
 * reports to a PriceListener. The listener gets the price list on success, and onPriceFail on a
 * request failure or an empty answer.
 */
package melnevex.libv3.service.price;

import android.app.Activity;
import android.text.TextUtils;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

import melnevex.lib.ookbeeme.service.AppSpiceManager;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.PriceRequestResult;

/** Asks the shop for the prices of products by their ids. */
public class PriceRequester {

    private final AppSpiceManager spiceManager;

    public PriceRequester(Activity activity, AppSpiceManager spiceManager) {
        this.spiceManager = spiceManager;
    }

    public void requestPrices(ArrayList<String> skus, final PriceListener listener) {
        // Example: ids ["a", "b"] become "a,b", and an empty list sends an empty skus value; the
        // list must not be null.
        spiceManager.execute(ObServiceContext.getInstance().requestPrices(TextUtils.join(",", skus)), new RequestListener<PriceRequestResult>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                listener.onPriceFail();
            }

            @Override
            public void onRequestSuccess(PriceRequestResult result) {
                // A missing body or a missing result list counts as a failure, so each request
                // ends in exactly one of the two callbacks.
                if (result == null || result.getResult() == null) {
                    listener.onPriceFail();
                } else {
                    // Copies the result into an ArrayList to match the listener's parameter type.
                    listener.onPriceSuccess(new ArrayList<PriceInfo>(result.getResult()));
                }
            }
        });
    }

    public interface PriceListener {
        void onPriceSuccess(ArrayList<PriceInfo> prices);

        void onPriceFail();
    }
}
