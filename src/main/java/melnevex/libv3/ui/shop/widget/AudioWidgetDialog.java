package melnevex.libv3.ui.shop.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;

/** Lists the audio books of a narrator, author, publisher, distributor or category widget. */
public class AudioWidgetDialog extends DialogFragment {

    private String title;
    private ObAudioWidgetCoreRequestResult result;

    public AudioWidgetDialog(String title, boolean cancelable, ObAudioWidgetCoreRequestResult result, int itemType, String link) {
        this.title = title;
        this.result = result;
        setCancelable(cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> titles = new ArrayList<String>();
        List<WidgetInfo> items = result.getResult().getSubListSubwidgets();
        if (items != null) {
            for (WidgetInfo item : items) {
                titles.add(item.getTitle());
            }
        }
        return new AlertDialog.Builder(getActivity()).setTitle(title)
                .setItems(titles.toArray(new String[titles.size()]), null).create();
    }
}
