/*
 * A DialogFragment that pages through the how_to_steps string array in one message view. The page
 * field holds the index being shown, starting at 0; each Next tap advances it and hides Next once
 * the last entry is reached.
 */
package melnevex.libv3.ui.base.pricedialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import melnevex.libv3.ResourceIds;

/**
 * The first-run guide: one step per page, Next until the last.
 */
public class HowToDialog extends DialogFragment {
    /**
     * Index into steps of the text on screen. Only the Next handler changes it.
     */
    private int page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.dialog_list, container, false);
        ((TextView) view.findViewById(ResourceIds.ViewIds.dialog_title)).setText("How To");
        final String[] steps = getResources().getStringArray(ResourceIds.ArrayIds.how_to_steps);
        final TextView message = (TextView) view.findViewById(ResourceIds.ViewIds.dialog_message);
        message.setVisibility(View.VISIBLE);
        message.setText(steps[0]);
        final Button next = (Button) view.findViewById(ResourceIds.ViewIds.dialog_action);
        next.setText("Next");
        next.setVisibility(View.VISIBLE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page++;
                message.setText(steps[page]);
                // Example with three steps: taps move page to 1 (1 < 2, so Next stays) and then to
                // 2 (2 < 2 is false, so Next goes). This keeps steps[page] in range.
                next.setVisibility(page < steps.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
        // Close dismisses the dialog from any page; there is no Back step.
        view.findViewById(ResourceIds.ViewIds.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
