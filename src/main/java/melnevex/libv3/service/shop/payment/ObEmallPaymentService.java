/*
 * Starts the e-mall checkout in a web screen. It builds the authorized payment address from the
 * account, product type, code and issue count, passes it to BuyWebMainView as the url extra, and
 * starts that screen for a result. The mode value is used both as the type extra and as the
 * request code, so the caller's onActivityResult can tell which purchase finished.
 */
package melnevex.libv3.service.shop.payment;

import android.app.Activity;
import android.content.Intent;

import melnevex.lib.ookbeeme.service.ServiceConfig;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;
import melnevex.libv3.ui.base.BuyWebMainView;

/** The e-mall gateway: opens its payment page for the item (result comes back with request code = mode). */
public class ObEmallPaymentService {

    private static final ObEmallPaymentService INSTANCE = new ObEmallPaymentService();

    public static ObEmallPaymentService getInstant() {
        return INSTANCE;
    }

    public void requestPaymentEmall(Activity activity, String accountId, String productType, String code, String issueCount, int mode) {
        // ServiceConfig is set up from the activity before ServiceConfig.url is asked for the
        // address.
        ServiceConfig.init(activity);
        Intent intent = new Intent(activity, BuyWebMainView.class);
        intent.putExtra("url", ServiceConfig.url(AuthorizedRequest.path("pay/emall?account=%s&type=%s&code=%s&issues=%s",
                accountId, productType, code, issueCount)));
        intent.putExtra("type", mode);
        activity.startActivityForResult(intent, mode);
    }
}
