/*
 * Dialog fragment with a fixed title, a message area filled by showMessage, a close control, and a
 * Settings button that opens SettingsActivity.
 */
package melnevex.libv3.ui.base.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.base.tab.TabNavigationListener;
import melnevex.libv3.utilities.SettingsActivity;

/**
 * A short message about a setting with a way to the settings screen.
 */
public class QuickSettingDialog extends DialogFragment {
    /**
     * Set in onCreateView, so showMessage must not be called before the view has been created.
     */
    private TextView message;

    public QuickSettingDialog(TabNavigationListener tabListener) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.dialog_list, container, false);
        ((TextView) view.findViewById(ResourceIds.ViewIds.dialog_title)).setText("Quick Settings");
        message = (TextView) view.findViewById(ResourceIds.ViewIds.dialog_message);
        Button settings = (Button) view.findViewById(ResourceIds.ViewIds.dialog_action);
        settings.setText("Settings");
        // The action button is made visible here, so this dialog always offers the way to
        // settings.
        settings.setVisibility(View.VISIBLE);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the dialog is gone when the user comes back from settings.
                dismiss();
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });
        view.findViewById(ResourceIds.ViewIds.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Fills the message area and shows it; a later call replaces the text.
     */
    public void showMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }
}
