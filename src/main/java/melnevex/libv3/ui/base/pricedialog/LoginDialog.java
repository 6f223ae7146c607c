/*
 * Signs in either by e-mail and password or by a Facebook token, and both paths end in signIn.
 * signIn runs the back-end token request through the spice manager. On success it stores the
 * session, writes the token to token.ob in the app's files directory, sets the logged-in flags and
 * reports to the LoginListener. The manager is started in onStart and stopped in onStop, so
 * requests belong to the time the dialog is shown. errorText is assigned only in onCreate, so
 * onFacebookLogin must not be called before the dialog has been created.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.SpiceRequest;
import com.shop.CartManager;

import java.io.File;
import java.util.Arrays;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.config.UserInfo;
import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.ServiceCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceRegistry;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.lib.ookbeeme.service.response.TokenResponse;
import melnevex.lib.v3.util.FileStore;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.LoginListener;
import melnevex.libv3.ui.base.storage.DialogManager;

/**
 * Signs the user in with e-mail and password (or Facebook) against the back end and saves the session.
 */
public class LoginDialog extends Dialog {
    private final Activity activity;
    private final LoginListener listener;
    /**
     * Created together with the dialog and bound to RoboSpice's JacksonSpringAndroidSpiceService.
     */
    private final SpiceServiceManager spiceManager = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Assigned in onCreate; both showError and signIn write to it.
     */
    private TextView errorText;

    public LoginDialog(Activity activity, LoginListener listener, boolean isRedeemForm) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.dialog_login);
        errorText = (TextView) findViewById(ResourceIds.ViewIds.login_error);
        final EditText email = (EditText) findViewById(ResourceIds.ViewIds.login_email);
        final EditText password = (EditText) findViewById(ResourceIds.ViewIds.login_password);
        findViewById(ResourceIds.ViewIds.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = email.getText().toString().trim();
                // Checked before any request is made. The e-mail is trimmed but the password is
                // not, so a password of spaces passes while an e-mail of spaces is rejected.
                if (user.isEmpty() || password.getText().length() == 0) {
                    showError("Please enter your e-mail and password.");
                } else {
                    // The trimmed e-mail becomes the account name. The method tag "Email" goes to
                    // DialogManager and to the listener.
                    signIn(SessionManager.getInstance().getService().authentication()
                            .requestLogin(PaymentMethods.appCode, user, password.getText().toString()), user, "Email");
                }
            }
        });
        findViewById(ResourceIds.ViewIds.login_facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the Facebook SDK flow, asking only for the email permission. The result
                // is not handled here; it comes back through onFacebookLogin.
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
            }
        });
        findViewById(ResourceIds.ViewIds.login_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stop in onStop, so each time the dialog is shown the manager is started
        // again.
        spiceManager.start(getContext());
    }

    @Override
    protected void onStop() {
        spiceManager.stop();
        super.onStop();
    }

    /** The Facebook sign-in result (forwarded by the main screen). */
    public void onFacebookLogin(LoginResult result) {
        // The account name here is the literal "Facebook", not the user's e-mail.
        signIn(SessionManager.getInstance().getService().authentication()
                .requestFacebookLogin(PaymentMethods.appCode, result.getAccessToken().getToken()), "Facebook", "Facebook");
    }

    private void signIn(SpiceRequest<TokenResponse> request, final String name, final String method) {
        // Any earlier error is hidden while the new request runs.
        errorText.setVisibility(View.GONE);
        spiceManager.execute(request, new ServiceCallback<TokenResponse>() {
            @Override
            public void onSuccess(TokenResponse response) {
                // The session is registered and saved to disk before the flags and the listener,
                // so whatever the listener opens already finds a signed-in session.
                Account account = new Account(name);
                ServiceRegistry.getInstance().setSession(account, response.getData());
                // token.ob holds the token JSON as bytes in the platform default charset.
                // ProfileEditDialog rewrites the same file.
                FileStore.write(new File(activity.getFilesDir(), "token.ob"), account.getTokenJson().toString().getBytes());
                PaymentMethods.setLoggedIn(true);
                // a token just issued counts as checked: the main screen's badges and messages fetch with it
                CartManager.isTokenChecked = true;
                DialogManager.getInstance().setLoginType(method);
                // Dismissed before the listener calls, so the listener's work happens with this
                // dialog already closing.
                dismiss();
                listener.onLoggedInWith(method);
                listener.onLoggedIn(new UserInfo(account), true);
            }

            @Override
            public void onFailure(ServiceError error) {
                // 401 is the HTTP status for rejected credentials; any other failure shows the
                // service's own message.
                showError(error.getStatusCode() == 401 ? "Wrong e-mail or password." : error.getMessage());
            }
        });
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
