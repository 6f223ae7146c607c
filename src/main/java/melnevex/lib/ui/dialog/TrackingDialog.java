/*
 * Shows whether tracking mode is on, with a button that turns it off and a close control. While
 * the view exists, the dialog observes the app EventBus and refreshes on each
 * TRACKING_MODE_CHANGED event. onCreateView registers the observer and onDestroyView removes it,
 * so it never outlives the view. The message is always reread from TrackingMode.
 */
package melnevex.lib.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import melnevex.lib.core.AppEvent;
import melnevex.lib.core.EventBus;
import melnevex.lib.v3.util.TrackingMode;
import melnevex.libv3.ResourceIds;

/**
 * Tracking mode: says whether it is on and lets the user turn it off; follows the mode's changes on the event bus.
 */
public class TrackingDialog extends DialogFragment implements Observer {
    private final FragmentActivity activity;
    private int backgroundColor;
    private TextView message;

    public TrackingDialog(FragmentActivity activity, boolean isTablet, boolean cancelable) {
        this.activity = activity;
        setCancelable(cancelable);
    }

    /**
     * Must be set before the view is created, because onCreateView applies it once. Left unset, it
     * is 0, which is a transparent colour.
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.dialog_list, container, false);
        view.setBackgroundColor(backgroundColor);
        ((TextView) view.findViewById(ResourceIds.ViewIds.dialog_title)).setText("Tracking Mode");
        message = (TextView) view.findViewById(ResourceIds.ViewIds.dialog_message);
        // The shared dialog_list layout is reused, so the message and action views are made
        // visible here.
        message.setVisibility(View.VISIBLE);
        Button off = (Button) view.findViewById(ResourceIds.ViewIds.dialog_action);
        off.setText("Turn off");
        off.setVisibility(View.VISIBLE);
        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After writing the flag, the handler rereads it and passes the stored state on,
                // not an assumed false.
                TrackingMode.setEnabled(activity, false);
                onTrackingChanged(TrackingMode.isEnabled(activity));
            }
        });
        view.findViewById(ResourceIds.ViewIds.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        EventBus.getInstance().addObserver(this);
        // The first refresh fills the message even if no change event ever arrives.
        onRefresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super keeps update from touching a message view that is being torn
        // down.
        EventBus.getInstance().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof AppEvent && ((AppEvent) data).getType() == AppEvent.TRACKING_MODE_CHANGED) {
            onRefresh();
        }
    }

    protected void onRefresh() {
        message.setText(TrackingMode.isEnabled(activity) ? "Tracking mode is on: what you read is reported." : "Tracking mode is off.");
    }

    /** Told whether tracking mode is still on after the user changed it. */
    public void onTrackingChanged(boolean isOn) {
        onRefresh();
    }
}
