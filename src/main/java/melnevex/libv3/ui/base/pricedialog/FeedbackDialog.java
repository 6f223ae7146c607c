/*
 * Builds a feedback form from the shared dialog_form layout through the static form helper, which
 * ProfileEditDialog and PromoCodeDialog also use. On Send, the typed text goes into an
 * ACTION_SENDTO mailto intent addressed to the feedback_email string, and the dialog closes only
 * when an activity accepts that intent. Callers must run the helper in onCreate before any
 * findViewById, because the helper is what sets the content view.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import melnevex.libv3.ResourceIds;

/**
 * Lets the user write feedback and sends it by e-mail to the support address.
 */
public class FeedbackDialog extends Dialog {
    /**
     * Kept because the click handler needs it to read the address string and to start the mail
     * app.
     */
    private final Activity activity;

    public FeedbackDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button send = form(this, "Feedback", "Send");
        final EditText text = (EditText) findViewById(ResourceIds.ViewIds.form_first);
        text.setHint("Your feedback");
        text.setMinLines(4);
        final TextView error = (TextView) findViewById(ResourceIds.ViewIds.dialog_message);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the choice to apps that handle e-mail.
                // The body is read at click time, so an empty field sends an empty body.
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(ResourceIds.StringIds.feedback_email)));
                mail.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                mail.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
                try {
                    activity.startActivity(mail);
                    dismiss();
                } catch (ActivityNotFoundException e) {
                    error.setText("No e-mail app found.");
                    error.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /** Shows the dialog_form layout with this title, Cancel closing the dialog; answers the action button, named action. */
    static Button form(final Dialog dialog, String title, String action) {
        // Must come first, because the findViewById calls below find nothing until the layout is
        // set.
        dialog.setContentView(ResourceIds.LayoutIds.dialog_form);
        ((TextView) dialog.findViewById(ResourceIds.ViewIds.dialog_title)).setText(title);
        dialog.findViewById(ResourceIds.ViewIds.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The caller attaches the action button's listener; Cancel already dismisses on its own.
        Button button = (Button) dialog.findViewById(ResourceIds.ViewIds.dialog_action);
        button.setText(action);
        return button;
    }
}
