/*
 * Builds a plain list dialog from the sub-widgets of an audio widget result, one row per title. A
 * tapped row opens that item through ItemNavigator, together with the whole list, the row index,
 * the item type and the item's mature-content flag.
 */
package melnevex.libv3.ui.shop.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.utilities.ItemNavigator;

/** Lists the audio books of a narrator, author, publisher, distributor or category widget; a tapped book opens. */
public class AudioWidgetDialog extends DialogFragment {

    private String title;
    private ObAudioWidgetCoreRequestResult result;
    private int itemType;
    private SpiceManager spiceManager;

    /**
     * cancelable is applied at once, while the result is read only when the dialog is built.
     */
    public AudioWidgetDialog(String title, boolean cancelable, ObAudioWidgetCoreRequestResult result, int itemType, String link,
                             SpiceManager spiceManager) {
        this.title = title;
        this.result = result;
        this.itemType = itemType;
        this.spiceManager = spiceManager;
        setCancelable(cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> titles = new ArrayList<String>();
        final List<WidgetInfo> items = result.getResult().getSubListSubwidgets();
        // A null sub-widget list gives a dialog with a title and no rows, so the click handler
        // never runs.
        if (items != null) {
            for (WidgetInfo item : items) {
                titles.add(item.getTitle());
            }
        }
        return new AlertDialog.Builder(getActivity()).setTitle(title)
                .setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows follow the order of the items, so which indexes items directly; the
                        // full list goes along with that index.
                        ItemNavigator.open(items.get(which).getLinkUrl(), items, which, getActivity(), spiceManager, itemType,
                                items.get(which).isMatureContent());
                    }
                }).create();
    }
}
