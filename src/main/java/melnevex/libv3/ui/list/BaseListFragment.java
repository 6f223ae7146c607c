/*
 * Abstract base for shop item grids. It holds the item list, query and type it was given, a
 * request manager tied to onStart and onStop, and a row action handler built when the view is
 * created. Subclasses build the grid, react to data changes and load pages by offset and limit.
 */
package melnevex.libv3.ui.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.List;

import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.ShopActionListener;
import melnevex.libv3.listeners.ResultCountListener;
import melnevex.libv3.ui.feature.shopitem.ShopItemActions;

/**
 * A grid of shop items that subclasses fill and page; the row menus act through itemListener and
 * the item count goes to countListener.
 */
public abstract class BaseListFragment<T> extends Fragment {

    protected View rootView;
    protected ArrayAdapter<T> adapter;
    /**
     * Stored as given and not copied, so items a subclass adds show up in the caller's list too.
     */
    protected List<T> items;
    protected int type;
    protected String query;
    /**
     * Created with the fragment, started in onStart and asked to stop in onStop, so requests run
     * only while the fragment is started.
     */
    protected SpiceManager spiceManager = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
    protected ShopActionListener itemListener;
    protected ResultCountListener countListener;
    /**
     * Never set here; subclasses manage it.
     */
    protected boolean loading;

    public BaseListFragment(List<T> items, int type, String query, ResultCountListener countListener) {
        this.items = items;
        this.type = type;
        this.query = query;
        this.countListener = countListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.fragment_search_results, container, false);
        // Built here and not in the constructor because it needs the attached activity.
        itemListener = new ShopItemActions(getActivity(), spiceManager, type);
        // Runs after rootView and itemListener are set, so subclass setup can use both.
        initGridView();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    protected abstract void initGridView();

    protected abstract void onDataChanged();

    protected abstract void loadPage(int offset, int limit);
}
