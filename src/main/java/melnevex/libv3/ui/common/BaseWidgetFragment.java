/*
 * Abstract base for a store section screen. It inflates the list layout, builds ShopItemActions
 * for its tab type, and leaves header setup, list setup and all loading to subclass hooks. The
 * header listeners turn a category tap or a paid/free change into those hooks, with priceMode
 * carrying the last filter choice between them. Subclasses show rows with updateWidgetList and
 * clear them with reloadTab, which toggle the progress view.
 */
package melnevex.libv3.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.ShopActionListener;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.tabs.TabHost;
import melnevex.libv3.ui.feature.shopitem.ShopItemActions;
import melnevex.libv3.ui.topseller.WidgetHeaderHelper;

/**
 * A store section (tabType 1 book, 2 magazine, 3 newspaper) listing widgets under a header of
 * categories and a paid / free switch. Subclasses load the lists; the rows show items.
 */
public abstract class BaseWidgetFragment<T> extends Fragment {

    /**
     * Passed to ShopItemActions and to the paid, free and paid-state hooks, so each hook knows its
     * section.
     */
    protected int tabType;
    protected SpiceManager spiceManager = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
    protected ShopActionListener itemActions;

    protected boolean categoriesLoaded;
    protected boolean bookPaidLoaded;
    protected boolean magazinePaidLoaded;
    protected boolean newspaperPaidLoaded;
    protected String bookTabCode = "";
    protected String magazineTabCode = "";
    protected String newspaperTabCode = "";
    protected WidgetRequestResult bookResult;
    protected WidgetRequestResult magazineResult;
    protected WidgetRequestResult newspaperResult;
    protected List<WidgetInfo> bookWidgets = new ArrayList<WidgetInfo>();
    protected List<WidgetInfo> magazineWidgets = new ArrayList<WidgetInfo>();
    protected List<WidgetInfo> newspaperWidgets = new ArrayList<WidgetInfo>();

    protected ArrayAdapter<T> adapter;
    /**
     * Row data for the adapter that setupListView builds; it is changed in place and never
     * replaced.
     */
    protected List<T> items = new ArrayList<T>();
    protected ListView listView;
    protected EditText searchInput;
    protected int lastAnimatedPosition = -1;
    protected boolean loadingMore;
    protected int sectionIndex;
    /**
     * Last filter mode from the header; it starts at 0, where 0 selects paid.
     */
    protected int priceMode;
    protected WidgetHeaderHelper headerHelper;
    private View progressView;

    /** "All" (index 0) goes back to the section's new releases; a category loads its own list. */
    protected WidgetHeaderHelper.ClickListener headerClickListener = new WidgetHeaderHelper.ClickListener() {
        @Override
        public void onCategoryClick(int index, WidgetInfo widget) {
            // Index 0 passes priceMode and tabType to setTabPaidState; other indexes load by the
            // tapped widget's item code, not its code.
            if (index == 0) {
                setTabPaidState(priceMode, tabType);
            } else {
                loadTabWidgets(widget.getItemCode());
            }
        }
    };

    protected WidgetHeaderHelper.FilterListener headerFilterListener = new WidgetHeaderHelper.FilterListener() {
        @Override
        public void onFilterChanged(int mode) {
            // Stored before switching so a later "All" tap reuses it. For example, mode 1 calls
            // switchToFree(tabType), and the next "All" tap calls setTabPaidState(1, tabType).
            priceMode = mode;
            if (mode == 0) {
                switchToPaid(tabType);
            } else {
                switchToFree(tabType);
            }
        }
    };

    public BaseWidgetFragment(int tabType, TabHost tabHost) {
        this.tabType = tabType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.new_release_list, container, false);
        listView = (ListView) view.findViewById(ResourceIds.ViewIds.widget_list);
        searchInput = (EditText) view.findViewById(ResourceIds.ViewIds.widget_search);
        progressView = view.findViewById(ResourceIds.ViewIds.progress_bar);
        // Built before the header and list hooks run, so subclass code there sees a non-null
        // itemActions.
        itemActions = new ShopItemActions(getActivity(), spiceManager, tabType);
        setupHeaderView(view.findViewById(ResourceIds.ViewIds.widget_header));
        setupListView();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started before loadCurrentTab so requests the subclass issues there have a running
        // manager.
        spiceManager.start(getActivity());
        loadCurrentTab();
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    protected void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /** Shows the given list; a page that arrived ends the paging wait. */
    protected void updateWidgetList(List<T> list) {
        // Passing items itself would empty it, because it is cleared before addAll.
        items.clear();
        items.addAll(list);
        loadingMore = false;
        hideProgress();
        notifyDataChanged();
    }

    protected void notifyDataChanged() {
        // adapter comes from setupListView; before that this throws NullPointerException.
        adapter.notifyDataSetChanged();
    }

    /** A new category or price list is coming: the old rows go and the progress shows. */
    protected void reloadTab() {
        // Pairs with updateWidgetList, which later hides the progress view this shows.
        items.clear();
        notifyDataChanged();
        progressView.setVisibility(View.VISIBLE);
    }

    protected abstract void loadCurrentTab();

    protected abstract void setupListView();

    protected abstract void loadWidgetById(String id);

    protected abstract void switchToPaid(int index);

    protected abstract void switchToFree(int index);

    protected abstract void setTabPaidState(int isFree, int index);

    protected abstract void setupHeaderView(View view);

    protected abstract void loadTabWidgets(String id);
}
