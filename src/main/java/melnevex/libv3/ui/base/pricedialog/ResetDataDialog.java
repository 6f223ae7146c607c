/*
 * A confirmation dialog on the dialog_list layout. Its Reset button calls Listener.onConfirm, and
 * its close button, relabelled Cancel, only dismisses. It deletes nothing itself: the work its
 * message describes is whatever the listener does.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import melnevex.libv3.ResourceIds;

/**
 * Asks before all the app's data (downloads, library, sign-in) is deleted.
 */
public class ResetDataDialog extends Dialog {
    /**
     * Called only for the Reset choice, never for Cancel or when the dialog is backed out of.
     */
    public interface Listener {
        void onConfirm();
    }

    private final Listener listener;

    public ResetDataDialog(Activity activity, Listener listener, FragmentManager fragmentManager) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.dialog_list);
        ((TextView) findViewById(ResourceIds.ViewIds.dialog_title)).setText("Reset Data");
        TextView message = (TextView) findViewById(ResourceIds.ViewIds.dialog_message);
        message.setText("All downloaded items and settings are deleted and you are signed out. The app then restarts.");
        message.setVisibility(View.VISIBLE);
        Button reset = (Button) findViewById(ResourceIds.ViewIds.dialog_action);
        reset.setText("Reset");
        reset.setVisibility(View.VISIBLE);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the dialog is already closing when onConfirm starts work
                // that, per the message, restarts the app.
                dismiss();
                listener.onConfirm();
            }
        });
        // Here the close view doubles as Cancel and gets its own label.
        Button cancel = (Button) findViewById(ResourceIds.ViewIds.dialog_close);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
