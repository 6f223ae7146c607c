/*
 * Base for tabs that list one shop widget's items. The subclass supplies the widget code, and load
 * fetches the items through the spice manager between onStart and onStop. Rows show the title plus
 * the price. A tapped row's position picks the matching WidgetInfo, which goes to the main
 * screen's openItem through DialogManager. The first load is posted from onStart; later loads come
 * from onTabSelected or from subclasses.
 */
package melnevex.libv3.ui.base.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ServiceCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.lib.ookbeeme.service.model.AudioBookInfo;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SubWidgetRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.storage.DialogManager;

/**
 * A store tab: the items of one shop widget from the back end; a tap opens the item (through the main screen). The sub-tab given on
 * selection (book, magazine, ...) can pick the widget.
 */
public abstract class WidgetListFragment extends Fragment {
    protected final SpiceServiceManager spiceManager = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Kept in the same order as the adapter's rows, so a clicked position indexes its widget
     * directly.
     */
    protected final List<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
    /**
     * Never null, because onTabSelected turns null into ""; subclasses may read it in
     * getWidgetCode.
     */
    protected String subTab = "";
    /**
     * Null until the first load, then the sub-tab that load used.
     */
    private String loadedSubTab;
    private ArrayAdapter<String> adapter;
    private TextView emptyView;

    /** The code of the shop widget whose items this tab lists. */
    protected abstract String getWidgetCode();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.fragment_widget_list, container, false);
        emptyView = (TextView) view.findViewById(ResourceIds.ViewIds.widget_empty);
        ListView list = (ListView) view.findViewById(ResourceIds.ViewIds.widget_list);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onItemSelected(widgets.get(position), position);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
        // Posting runs the load after onStart returns, so getWidgetCode sees any sub-tab set in
        // between; getView() is set because onCreateView has already run.
        getView().post(new Runnable() {
            @Override
            public void run() {
                load(getWidgetCode());
            }
        });
    }

    @Override
    public void onStop() {
        spiceManager.stop();
        super.onStop();
    }

    public void onTabSelected(String subTab) {
        this.subTab = subTab == null ? "" : subTab;
        // Before the first load nothing happens here, since the posted load reads the new sub-tab
        // itself. For example, after loading "book", selecting "magazine" reloads, while "book"
        // again does not.
        if (loadedSubTab != null && !this.subTab.equals(loadedSubTab)) {
            load(getWidgetCode());
        }
    }

    protected void onItemSelected(WidgetInfo widget, int position) {
        AudioBookInfo audio = null;
        // Only item type 4 gets an AudioBookInfo, with the item code parsed as an int, so a
        // non-numeric code throws NumberFormatException; other types pass null.
        if (widget.getItemType() == 4) {
            audio = new AudioBookInfo();
            audio.setId(Integer.parseInt(widget.getItemCode()));
            audio.setTitle(widget.getTitle());
        }
        DialogManager.getInstance().getTabListener().openItem(widget.getItemType(), widget.getLinkUrl(), widget.getTitle(), audio);
    }

    protected void load(String code) {
        loadedSubTab = subTab;
        emptyView.setText("Loading...");
        emptyView.setVisibility(View.VISIBLE);
        spiceManager.execute(ObServiceContext.getInstance().requestGetSubWidgetInfo(code, 0, 50), new ServiceCallback<SubWidgetRequestResult>() {
            @Override
            public void onSuccess(SubWidgetRequestResult result) {
                // Both lists are cleared together to keep positions aligned; a null result leaves
                // the tab empty and shows the empty text.
                widgets.clear();
                adapter.clear();
                if (result.getResult() != null) {
                    widgets.addAll(result.getResult());
                }
                for (WidgetInfo widget : widgets) {
                    // The price follows two spaces only when present. For example, title "Atlas"
                    // and price "99" give "Atlas  99".
                    adapter.add(widget.getPrice() == null || widget.getPrice().isEmpty() ? widget.getTitle()
                            : widget.getTitle() + "  " + widget.getPrice());
                }
                emptyView.setText("Nothing here yet.");
                emptyView.setVisibility(widgets.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(ServiceError e) {
                // Rows from an earlier load stay. The empty view, already made visible by load,
                // shows the error text or a fixed retry message.
                emptyView.setText(e.getMessage() == null ? "Cannot load. Please try again." : e.getMessage());
            }
        });
    }
}
