/*
 * The constructor does the whole check. Unless a check is already running or done, it either
 * reports offline or marks the shared state as validating and sends the token request, then
 * answers the listener from the callback. Because state is static, every instance shares one gate.
 */
package melnevex.libv3.utilities;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.SpiceManager;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.ServiceCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.response.TokenValidationResult;
import melnevex.libv3.listener.ValidationListener;

/**
 * Checks the signed-in user's session token with the back end as soon as it is made; one check at a time.
 */
public class TokenValidator {
    public enum State { Idle, Validating, Validated }

    /**
     * Moves from Idle to Validating when a request goes out, to Validated on success, and back to
     * Idle on failure. Once Validated, every later construction returns at once.
     */
    public static State state = State.Idle;

    public TokenValidator(FragmentActivity activity, SpiceManager spiceManager, final ValidationListener listener, boolean showProgress) {
        if (state != State.Idle) {
            // A busy or finished state returns without any listener call.
            return;
        }
        if (!PaymentMethods.checkNetwork(activity, false)) {
            // With no network, onOffline runs and the state stays Idle, so a later attempt can
            // still check.
            listener.onOffline();
            return;
        }
        final ProgressDialog progress = showProgress ? ProgressDialog.show(activity, null, "Checking your session...") : null;
        Account account = SessionManager.getInstance().getAccount();
        // Set before the request is sent, so a second construction while it runs stops at the
        // guard.
        state = State.Validating;
        spiceManager.execute(SessionManager.getInstance().getService().authentication()
                .requestValidateToken(PaymentMethods.appCode, account.getUserId(), account.getToken().getAccessToken()),
                new ServiceCallback<TokenValidationResult>() {
                    @Override
                    public void onSuccess(TokenValidationResult result) {
                        dismiss(progress);
                        state = State.Validated;
                        listener.onSuccess(result);
                    }

                    @Override
                    public void onFailure(ServiceError error) {
                        dismiss(progress);
                        state = State.Idle;
                        // A 503 answer counts as offline rather than as a failure.
                        if (error.getStatusCode() == 503) {
                            listener.onOffline();
                        } else {
                            listener.onFailure(error);
                        }
                    }
                });
    }

    private static void dismiss(ProgressDialog progress) {
        if (progress != null) {
            progress.dismiss();
        }
    }
}
