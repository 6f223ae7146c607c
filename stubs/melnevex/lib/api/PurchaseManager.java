// Stand-in for the carrier (AIS) billing client: codes are "sent", but no charge is ever made; every purchase ends unpaid (cancelled).
package melnevex.lib.api;

import android.app.Activity;

public class PurchaseManager {

    public static final int MODE_SMS = 1;

    public interface Listener {
        void onCodeSent();

        void onCancelled();

        void onConfirmPurchase();

        void onPurchaseSuccess();
    }

    private Listener listener;
    private String mobileNumber;

    public PurchaseManager(Activity activity) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isProcessing() {
        return false;
    }

    public int getPaymentType() {
        return 0;
    }

    public boolean isMobileVerified() {
        return false;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void sendCodeRequest(String mobile, int mode) {
        mobileNumber = mobile;
        if (listener != null) {
            listener.onCodeSent();
        }
    }

    public void submitCode(String code) {
        if (listener != null) {
            listener.onConfirmPurchase();
        }
    }

    public void chargeWithDeviceNumber() {
        if (listener != null) {
            listener.onConfirmPurchase();
        }
    }

    public void confirmPurchase(String purchaseCode) {
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
