/*
 * Builds a name and e-mail form with FeedbackDialog.form, prefilled from the signed-in account's
 * profile, so SessionManager must hold an account before the dialog is created. Save sends a copy
 * of that profile with the edited fields to the back end through the spice manager, which runs
 * between onStart and onStop. On success, the stored token is rebuilt around the returned profile
 * and rewritten to token.ob, the same file LoginDialog writes. The dialog then closes and
 * onProfileChanged is called.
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

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.io.File;

import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.ServiceCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.lib.ookbeeme.service.response.AuthToken;
import melnevex.lib.ookbeeme.service.response.Profile;
import melnevex.lib.ookbeeme.service.response.ProfileResponse;
import melnevex.lib.v3.util.FileStore;
import melnevex.libv3.ResourceIds;

/**
 * Edits the signed-in user's display name and e-mail on the back end.
 */
public class ProfileEditDialog extends Dialog {
    private final Activity activity;
    /**
     * The save request runs through it. Like LoginDialog's manager, it is started in onStart and
     * stopped in onStop.
     */
    private final SpiceServiceManager spiceManager = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);

    public ProfileEditDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** Told the new name and e-mail once the back end has saved them. */
    public void onProfileChanged(String changedHandle, String changedEmail) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button save = FeedbackDialog.form(this, "Edit Profile", "Save");
        final Profile profile = SessionManager.getInstance().getAccount().getProfile();
        final EditText name = (EditText) findViewById(ResourceIds.ViewIds.form_first);
        final EditText email = (EditText) findViewById(ResourceIds.ViewIds.form_second);
        name.setHint("Name");
        email.setHint("E-mail");
        // The second field is made visible here; FeedbackDialog and PromoCodeDialog use only the
        // first.
        email.setVisibility(View.VISIBLE);
        name.setText(profile.getName());
        email.setText(profile.getEmail());
        final TextView error = (TextView) findViewById(ResourceIds.ViewIds.dialog_message);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new Profile takes the id and member flag from the stored one, so name and
                // e-mail are the only values that change. Only these four fields are set.
                Profile changed = new Profile();
                changed.setId(profile.getId());
                // Both entered values are trimmed before they are sent.
                changed.setName(name.getText().toString().trim());
                changed.setEmail(email.getText().toString().trim());
                changed.setMember(profile.isMember());
                spiceManager.execute(SessionManager.getInstance().getService().authentication().requestUpdateProfile(changed),
                        new ServiceCallback<ProfileResponse>() {
                            @Override
                            public void onSuccess(ProfileResponse response) {
                                Account account = SessionManager.getInstance().getAccount();
                                AuthToken token = account.getToken();
                                // The token keeps the same user id and access token and takes the
                                // returned profile, so the session stays signed in while carrying
                                // the new data.
                                account.setToken(new AuthToken(token.getUserId(), token.getAccessToken(), response.getData()));
                                // Written out so that token.ob matches the session held in memory.
                                FileStore.write(new File(activity.getFilesDir(), "token.ob"), account.getTokenJson().toString().getBytes());
                                Toast.makeText(activity, "Your profile is saved.", Toast.LENGTH_SHORT).show();
                                dismiss();
                                // Called after dismiss, with the values from the reply.
                                onProfileChanged(response.getData().getName(), response.getData().getEmail());
                            }

                            @Override
                            public void onFailure(ServiceError e) {
                                error.setText(e.getMessage());
                                error.setVisibility(View.VISIBLE);
                            }
                        });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        spiceManager.start(getContext());
    }

    @Override
    protected void onStop() {
        spiceManager.stop();
        super.onStop();
    }
}
