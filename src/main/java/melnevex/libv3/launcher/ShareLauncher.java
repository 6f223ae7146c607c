/*
 * Puts the item's link URL into a plain-text ACTION_SEND intent and starts it from the fragment
 * through a chooser with the given title. The fragment must be attached for startActivity to work.
 */
package melnevex.libv3.launcher;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;

import melnevex.libv3.service.shop.WidgetInfo;

/** Shares the shop link of an item through the system's share chooser. */
public class ShareLauncher {

    private final Fragment fragment;

    public ShareLauncher(Fragment fragment, SpiceManager spiceManager, int type) {
        this.fragment = fragment;
    }

    public void launch(WidgetInfo widgetInfo, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, widgetInfo.getLinkUrl());
        fragment.startActivity(Intent.createChooser(intent, title));
    }
}
