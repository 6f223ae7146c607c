/*
 * Uses FeedbackDialog.form for a one-field code form and sends the trimmed code through the
 * account service's redeem request. The callback counts a redeem as done only when both the call
 * and the returned RedeemInfo report success. It then shows the returned message, closes, and asks
 * DialogManager's tab listener to refresh the library. Any failure keeps the dialog open with a
 * message.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.data.RedeemInfo;
import melnevex.lib.store.ApiCallback;
import melnevex.lib.store.ApiRequest;
import melnevex.lib.app.AppContext;
import melnevex.lib.api.Response;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.LoginListener;
import melnevex.libv3.ui.base.storage.DialogManager;

/**
 * Redeems a promotion code for the signed-in user; what it gives is added to the library.
 */
public class PromoCodeDialog extends Dialog {
    /**
     * Used for the toast and as the context the request runs with.
     */
    private final Activity activity;

    public PromoCodeDialog(Activity activity, LoginListener listener) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button redeem = FeedbackDialog.form(this, "Promo Code", "Redeem");
        final EditText code = (EditText) findViewById(ResourceIds.ViewIds.form_first);
        code.setHint("Promotion code");
        final TextView error = (TextView) findViewById(ResourceIds.ViewIds.dialog_message);
        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiRequest<RedeemInfo> request = AppContext.getInstance().getAccountService()
                        .redeem("1.0;;" + code.getText().toString().trim(), "", "Redeem");
                request.setCallback(new ApiCallback<RedeemInfo>() {
                    @Override
                    public void onResult(Response<RedeemInfo> response) {
                        // getData is read only after response.isSuccess, so a failed call never
                        // reaches the data.
                        if (response.isSuccess() && response.getData().isSuccess()) {
                            Toast.makeText(activity, response.getData().getMessage(), Toast.LENGTH_LONG).show();
                            dismiss();
                            // Runs after dismiss, so the refreshed library appears with the dialog
                            // already gone.
                            DialogManager.getInstance().getTabListener().refreshLibrary(false, true);
                        } else {
                            // A call that went through but was refused shows the server's message;
                            // a failed call shows the response's error message.
                            error.setText(response.isSuccess() ? response.getData().getMessage() : response.getErrorMessage());
                            error.setVisibility(View.VISIBLE);
                        }
                    }
                });
                request.execute(activity);
            }
        });
    }
}
