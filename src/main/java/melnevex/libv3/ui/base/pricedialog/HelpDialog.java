/*
 * Shows the help_text string resource in the dialog_list layout's message view and closes on the
 * close button. No action button is set up, so the dialog is read-only.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import melnevex.libv3.ResourceIds;

/**
 * Short help on using the store and the library.
 */
public class HelpDialog extends Dialog {
    public HelpDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.dialog_list);
        ((TextView) findViewById(ResourceIds.ViewIds.dialog_title)).setText("Help");
        TextView message = (TextView) findViewById(ResourceIds.ViewIds.dialog_message);
        // The int overload of setText loads the string resource itself.
        message.setText(ResourceIds.StringIds.help_text);
        message.setVisibility(View.VISIBLE);
        // Besides the back key, this close view is the only way out of the dialog.
        findViewById(ResourceIds.ViewIds.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
