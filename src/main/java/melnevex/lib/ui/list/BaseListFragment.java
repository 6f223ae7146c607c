package melnevex.lib.ui.list;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.ViewPropertyAnimation;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.util.Attributes;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import melnevex.lib.Dimens;
import melnevex.lib.R;
import melnevex.lib.core.AppEvent;
import melnevex.lib.base.BaseFragment;
import melnevex.lib.ookbeeme.service.model.ServiceItem;
import melnevex.lib.ui.ItemActionMenu;
import melnevex.lib.ui.custom.ObLibraryImageView;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.ui.dialog.PopupBase;
import melnevex.lib.ui.list.item.ListItem;
import melnevex.lib.v3.util.StorageManager;

/**
 * A reusable base list fragment for displaying collections of data objects.
 * <p>
 * Features:
 * <ul>
 *   <li>Single-selection browsing with pull-to-refresh</li>
 *   <li>Multi-selection mode with actions on the selected items</li>
 *   <li>RESTORE mode with search</li>
 *   <li>Search filtering with animated search bar</li>
 *   <li>Category filtering popup</li>
 *   <li>Grid / list layout toggle</li>
 *   <li>Swipe-to-delete for category management</li>
 * </ul>
 *
 * @param <T> The type of data item this list displays.
 */
public abstract class BaseListFragment<T> extends BaseFragment implements DataSource<T> {

    // ── Static labels (initialized from resources) ──────────────────────
    protected static String allLabel = "All";
    protected static String noneLabel = "NONE";
    protected static String dateLabel = "Date";
    protected static String addedLabel = "Added";
    protected static String recentLabel = "Recent";
    protected static String titleLabel = "Title";

    // ═════════════════════════════════════════════════════════════════════
    //  FIELDS
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Container for the empty-state view.
     */
    private ProgressBar progressBar;

    /**
     * The RecyclerView displaying the items.
     */
    private ObservableRecyclerView recyclerView;

    /**
     * The RecyclerView adapter for displaying items.
     */
    private BaseListFragment<T>.ItemAdapter adapter;

    /**
     * Linear layout manager (vertical).
     */
    private LinearLayoutManager linearLayoutManager;

    /**
     * Grid layout manager (column count from {@link R.integer#grid_columns}).
     */
    private GridLayoutManager gridLayoutManager;

    /**
     * Action chip container in the multi-select toolbar.
     */
    private LinearLayout tagContainer;

    /**
     * {@link ListPopupWindow} listing the available actions.
     */
    private ListPopupWindow filterPopup;

    /**
     * Layout toggle button (grid / list).
     */
    private ImageView modeToggle;

    /**
     * "Select All" icon shown in the multi-select and restore toolbars.
     */
    private ImageView selectAllIcon;

    /**
     * Sort container in toolbar (icon + label).
     */
    private RelativeLayout sortContainer;

    /**
     * TextView inside {@link #sortContainer} showing the first letter of the current sort.
     */
    private TextView initialText;

    /**
     * Swipe-to-delete adapter for the category management dialog.
     */
    private SwipeListAdapter swipeAdapter;

    /**
     * Header container of the single-mode toolbar.
     */
    private ViewGroup headerContainer;

    /**
     * Footer container of the single-mode toolbar.
     */
    private ViewGroup footerContainer;

    /**
     * Container for the empty-state view.
     */
    private ViewGroup emptyContainer;

    /**
     * Title text in the toolbar showing the current sort/filter name.
     */
    private TextView titleText;

    /**
     * The Toolbar that hosts the mode-specific action views.
     */
    private Toolbar toolbar;

    /**
     * Height of the toolbar layout params.
     */
    private int toolbarHeight;

    /**
     * Selection count text, used as confirm button in restore mode.
     */
    private TextView countText;

    /**
     * Wrapped items matching the current category filter; source for search filtering.
     */
    private List<ListItem<T>> filteredItems;

    /**
     * "Search" icon in restore mode. Shown by default.
     */
    private ImageView searchIcon;

    /**
     * "Close search" icon in restore mode. Shown when search is active.
     */
    private ImageView closeSearchIcon;

    /**
     * Search input field in restore mode.
     * Hidden by default; revealed with animation when search is opened.
     */
    private EditText searchInput;

    /**
     * Text watcher that updateView last added to searchInput.
     */
    private TextWatcher searchWatcher;

    /**
     * Previous sort index, restored when popping the data stack.
     */
    private int previousIndex;

    /**
     * Popup used for the category dropdown in single/restore mode.
     */
    BaseListFragment<T>.SortPopup popupMenu;

    /**
     * Container whose translation is animated back after a category is picked.
     */
    private ViewGroup anchorView;

    /**
     * Swipe-to-refresh layout wrapping the RecyclerView.
     */
    protected SwipeRefreshLayout swipeRefresh;

    /**
     * Back button shown when at data-stack depth > 1 to navigate back.
     */
    protected View backButton;

    /**
     * "Done" button in multi-select toolbar.
     */
    protected View doneButton;

    /**
     * "Select" button — switches to multi-selection mode. Shown in SINGLE mode.
     */
    protected View selectButton;

    /**
     * Category filter button — opens the category dropdown popup.
     */
    protected View filterButton;

    /**
     * Overlay shown while the category popup is open.
     */
    protected View popupAnchor;

    /**
     * This is kept across onCreateView calls, so the views found from it stay bound to the same
     * instances.
     */
    protected View rootView;

    /**
     * Optional additional swipe-to-refresh callback.
     */
    protected SwipeRefreshLayout.OnRefreshListener refreshListener;

    /**
     * The data source that provides items to this fragment.
     */
    private DataSource<T> dataSource = this;

    /**
     * Layout resource ID of the fragment.
     */
    private int layoutResId = R.layout.fragment_item_list;

    /**
     * Guards one-time {@link #loadData()} call on start.
     */
    protected boolean dataLoaded = false;

    /**
     * Global switch: when {@code false}, no click interactions are processed.
     */
    private boolean clickEnabled = true;

    /**
     * Controls visibility of the "Select" button in single mode.
     */
    private boolean selectVisible = true;

    /**
     * When {@code true}, the list layout is available.
     */
    private boolean dualLayout = true;

    /**
     * When {@code true}, the grid layout is available.
     */
    private boolean gridEnabled = true;

    /**
     * Controls visibility of the sort container.
     */
    private boolean sortVisible = true;

    /**
     * Controls visibility of the layout toggle button.
     */
    private boolean modeVisible = true;

    /**
     * Controls whether the filter popup can be opened.
     */
    private boolean dropdownEnabled = true;

    /**
     * Current sort/filter name.
     */
    private String currentSort = noneLabel;

    /**
     * The RoboSpice spice manager for async data loading.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    /**
     * Available layout managers: [gridLayoutManager, linearLayoutManager].
     */
    private List<RecyclerView.LayoutManager> layoutManagers = new ArrayList<>();

    /**
     * Item layout resource IDs corresponding to each layout manager: [grid, list].
     */
    private List<Integer> itemLayoutIds = new ArrayList<>();

    /**
     * Current layout index (0 = grid, 1 = list).
     */
    private int layoutIndex = 0;

    /**
     * Icon resource IDs corresponding to each layout choice: [grid, list].
     */
    private List<Integer> iconResIds = new ArrayList<>();

    /**
     * Optional label for the "Select" button.
     */
    private String headerText = null;

    /**
     * Items currently shown by the adapter (after category filter, sort and search).
     */
    private List<ListItem<T>> displayedItems = new ArrayList<>();

    /**
     * Stack of data-source snapshots for drill-down navigation.
     * <p>
     * When an item provides child items, the children become the active level.
     * Popping restores the previous level.
     */
    private List<List<ListItem<T>>> dataStack = new ArrayList<>();

    /**
     * Current selection mode (SINGLE, MULTIPLE, or RESTORE).
     */
    private SelectionMode selectionMode = SelectionMode.SINGLE;

    /**
     * Sorts the items by the selected sort option.
     */
    private ItemFilter<T> itemFilter = new ItemFilter<>();

    /**
     * Index of the currently selected sort option.
     */
    private int sortIndex = 0;

    private boolean pendingRefresh = false;

    /**
     * Whether the empty-state view may be shown.
     */
    private boolean emptyVisible = false;

    /**
     * Current search text used for filtering.
     */
    private CharSequence searchText = "";

    /**
     * Children of the group that was opened last.
     */
    private List<T> pendingGroup = new ArrayList<>();

    /**
     * Fade-in animation applied to Glide image loads.
     */
    private ViewPropertyAnimation.Animator fadeListener = new ViewPropertyAnimation.Animator() {
        @Override
        public void animate(View target) {
            target.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
        }
    };

    /**
     * Stack of saved scroll positions for back-navigation restoration.
     */
    private ArrayList<Integer> scrollPositions = new ArrayList<>();

    /**
     * Selects all items, or clears the selection when everything is already selected.
     */
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the sizes are compared. If the counts match, everything is taken as selected
            // and the selection is cleared; otherwise selectAll replaces the selection with every
            // displayed item. For example, 3 of 5 selected becomes 5, and a second click clears
            // all 5.
            if (selectedItems.size() != displayedItems.size()) {
                selectAll();
            } else {
                clearSelection();
            }
        }
    };

    /**
     * Opens the category popup; rapid repeated clicks are ignored.
     */
    private BaseListFragment<T>.ThrottledClickListener popupClickListener = new ThrottledClickListener() {
        @Override
        public void onThrottledClick(View v) {
            // showCategoryPopup creates or refreshes popupMenu, so it must run before showAtAnchor
            // dereferences it. The overlay made visible here is hidden again by the popup's
            // dismiss listener.
            showCategoryPopup();
            popupMenu.showAtAnchor();
            popupAnchor.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Accumulated multi-selection set.
     */
    private List<ListItem<T>> selectedItems = new ArrayList<>();

    /**
     * Hosting activity reference (provided via constructor).
     */
    private Activity hostActivity;

    // ═════════════════════════════════════════════════════════════════════
    //  CONSTRUCTORS
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Constructor with activity reference used for spice manager binding.
     *
     * @param activity the host activity; when missing or finishing, the shared activity is used
     */
    public BaseListFragment(Activity activity) {
        hostActivity = activity;
        // A missing or finishing activity is replaced by the shared one so onStart always has
        // something to bind the spice manager to.
        if (activity == null || activity.isFinishing()) {
            hostActivity = StorageManager.activity;
        }
    }

    /**
     * Return the currently visible items after applying the category filter (no sort/search).
     */
    public List<ListItem<T>> getVisibleItems() {
        List<ListItem<T>> visible = new ArrayList<>();
        // This reads the top level of the stack, so at least one level must have been pushed. A
        // new list is returned on each call.
        List<ListItem<T>> data = dataStack.get(dataStack.size() - 1);
        for (ListItem<T> item : data) {
            if (matchesFilter(item.getData(), currentSort)) {
                visible.add(item);
            }
        }
        return visible;
    }

    /**
     * Replace the data stack with new items, reopening the current group if one was open.
     */
    public void setItems(List<T> list) {
        // The depth is recorded before clearing so an open group can be reopened. Its children
        // are looked up again through the first child captured when the group was opened, so the
        // group shows its new contents; a group that can no longer be looked up keeps the
        // captured children.
        boolean needsRestore = dataStack.size() > 1;
        dataStack.clear();
        // The selection is always dropped on new data, and each push below calls updateView, so
        // restoring a group refreshes twice.
        selectedItems.clear();
        pushItems(list);
        if (needsRestore) {
            try {
                pendingGroup = getSeriesItems(pendingGroup.get(0));
            } catch (Exception e) {
            }
            pushItems(pendingGroup);
        }
    }

    /**
     * Save the current first visible position onto the stack.
     */
    private void saveScrollPosition() {
        int position = 0;
        // layoutIndex 0 means the grid only when the grid is in layoutManagers. With the grid
        // disabled and the list enabled, the list is the only entry, which is why that case has
        // its own branch.
        if (gridEnabled) {
            if (layoutIndex == 0) {
                position = gridLayoutManager.findFirstVisibleItemPosition();
            } else {
                position = linearLayoutManager.findFirstVisibleItemPosition();
            }
        } else if (dualLayout) {
            position = linearLayoutManager.findFirstVisibleItemPosition();
        }
        // A value is pushed on every call, 0 when neither flag is set, so each save is matched by
        // exactly one pop in restoreScrollPosition.
        pushScrollPosition(position);
    }

    /**
     * Push a scroll position onto the stack.
     *
     * @param position the position to restore later
     */
    private void pushScrollPosition(int position) {
        scrollPositions.add(position);
    }

    /**
     * Restore the last saved scroll position and re-bind item views.
     */
    private void restoreScrollPosition() {
        // Nothing happens on an empty stack. Otherwise the top entry is applied and removed: [3,
        // 12] applies 12 and leaves [3].
        int count = scrollPositions.size();
        if (count != 0) {
            if (gridEnabled) {
                if (layoutIndex == 0) {
                    gridLayoutManager.scrollToPosition(scrollPositions.get(count - 1));
                } else {
                    linearLayoutManager.scrollToPosition(scrollPositions.get(count - 1));
                }
            } else if (dualLayout) {
                linearLayoutManager.scrollToPosition(scrollPositions.get(count - 1));
            }
            scrollPositions.remove(count - 1);
            // The rebind is delayed 250 ms, after the layout change has been applied, and runs on
            // whatever adapter is current at that time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 250);
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  DATA STACK NAVIGATION
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Push a new set of items onto the data stack and display them.
     *
     * @param list the items of the new level
     */
    private void pushItems(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        List<ListItem<T>> wrapped = new ArrayList<>();
        for (T obj : copy) {
            wrapped.add(new ListItem<T>(obj));
            // Each element gets a fresh ListItem whose icon flag is read from the data source at
            // push time.
            wrapped.get(wrapped.size() - 1).setIconShown(dataSource.isDownloadable(obj));
        }
        dataStack.add(wrapped);
        // Two separate calls keep displayedItems and filteredItems from sharing one list. Sorting
        // or search results replacing displayedItems then leave the search source untouched.
        displayedItems = getVisibleItems();
        filteredItems = getVisibleItems();
        // Only displayedItems is sorted, so search results drawn from filteredItems follow level
        // order. getSortOptions() must contain sortIndex.
        displayedItems = itemFilter.apply(displayedItems, getSortOptions().get(sortIndex));
        updateView(true);
    }

    /**
     * Pop the current data level and return to the previous one.
     */
    public void popDataStack() {
        // There is no depth check. With only the root level on the stack, getVisibleItems then
        // reads an empty stack and throws.
        dataStack.remove(dataStack.size() - 1);
        displayedItems = getVisibleItems();
        filteredItems = getVisibleItems();
        // The restored level is sorted by the current sort as pushItems does; selectSort re-sorts
        // it only when previousIndex differs from sortIndex.
        displayedItems = itemFilter.apply(displayedItems, getSortOptions().get(sortIndex));
        selectSort(previousIndex);
        updateView(true);
        // This runs after updateView has been posted and pops the position saved when the group
        // was opened.
        restoreScrollPosition();
    }

    // ═════════════════════════════════════════════════════════════════════
    //  REFRESH
    // ═════════════════════════════════════════════════════════════════════

    public void refresh() {
        updateView(false);
    }

    public void refresh(boolean reload) {
        refresh();
    }

    public void showItems(List<T> list) {
        setItems(list);
    }

    /**
     * Reconfigure the toolbar for the current mode, update the empty state
     * and refresh the adapter on the UI thread.
     *
     * @param hasFilter not read
     */
    public void updateView(boolean hasFilter) {
        if (getActivity() != null) {
            // All UI work is posted to the UI thread, so callers on other threads are fine, but
            // the work happens after this returns. With no attached activity the call is dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ensure current sort is initialized
                    List<String> categories = dataSource.getShelfNames();
                    // noneLabel marks "nothing chosen yet". Only then does the first filter become
                    // current. A null or empty filter list leaves currentSort as noneLabel.
                    if (currentSort.equals(noneLabel) && categories != null && categories.size() > 0) {
                        currentSort = dataSource.getShelfNames().get(0);
                    }

                    // Hide progress bar once data is available
                    if (displayedItems.size() > 0) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // Update initial letter indicator
                    if (initialText != null) {
                        // The indicator shows the first character of the sort name; for example,
                        // "Date" shows "D". When the name starts with that particular character,
                        // the second one is shown instead. The name needs at least 1 character, or
                        // 2 in that case, or substring throws.
                        if (getSortOptions().get(sortIndex).getName().substring(0, 1).equals("\u0e40")) {
                            initialText.setText(getSortOptions().get(sortIndex).getName().substring(1, 2));
                        } else {
                            initialText.setText(getSortOptions().get(sortIndex).getName().substring(0, 1));
                        }
                    }

                    // Hide select-all icon when sorted by title
                    if (selectAllIcon != null) {
                        // This compares against the localized title label, ignoring case, so the
                        // label set in onCreate must match the sort option's name.
                        if (getSortOptions().get(sortIndex).getName().equalsIgnoreCase(titleLabel)) {
                            selectAllIcon.setVisibility(View.GONE);
                        } else {
                            selectAllIcon.setVisibility(View.VISIBLE);
                        }
                    }

                    // Configure swipe-to-refresh
                    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Each updateView installs this listener again. The empty flag is
                            // turned off before reloading so the empty view is not shown during
                            // the reload.
                            setEmptyVisible(false);
                            loadData();
                            swipeRefresh.setRefreshing(false);
                        }
                    });

                    // A supplied listener replaces the default one rather than running in addition
                    // to it.
                    if (refreshListener != null) {
                        swipeRefresh.setOnRefreshListener(refreshListener);
                    }

                    // ── Mode-specific UI setup ───────────────────────
                    if (selectionMode == SelectionMode.MULTIPLE) {
                        setupMultipleMode();
                    } else if (selectionMode == SelectionMode.RESTORE) {
                        setupRestoreMode();
                    } else {
                        setupSingleMode();
                    }

                    // ── Empty state ──────────────────────────────────
                    if (displayedItems.size() == 0 && isEmptyVisible()) {
                        // The empty view appears only when nothing is displayed and emptyVisible
                        // is set. If createMenuView returns null, the previous content stays and the
                        // container is still shown.
                        View emptyView = createMenuView(getCurrentSort());
                        if (emptyView != null) {
                            emptyContainer.removeAllViews();
                            emptyContainer.addView(emptyView);
                        }
                        emptyContainer.setVisibility(View.VISIBLE);
                    } else {
                        emptyContainer.setVisibility(View.GONE);
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                /**
                 * Configure the UI for MULTIPLE selection mode.
                 * Sets up the "Select All" icon, action chips, and done button.
                 */
                private void setupMultipleMode() {
                    // The count label is only used in RESTORE. It is hidden here and its click
                    // removed so a restore confirmation cannot start from this mode.
                    countText.setVisibility(View.GONE);
                    countText.setOnClickListener(null);
                    // Configure "Select All" icon
                    selectAllIcon.setColorFilter(getResources().getColor(R.color.icon_tint));
                    selectAllIcon.setOnClickListener(selectAllListener);

                    // Clear and populate action chips
                    tagContainer.removeAllViews();
                    // The chips are rebuilt on every updateView, and removeAllViews above keeps
                    // them from piling up. Each chip passes the live selection list, not a copy.
                    for (final String category : getMenuActions()) {
                        TextView chip = new TextView(getActivity());
                        chip.setText(category);
                        chip.setClickable(true);
                        chip.setBackgroundResource(R.drawable.bg_tag_chip);
                        int padding = Dimens.dpToPx(5, StorageManager.activity);
                        chip.setPadding(padding, 0, padding, 0);
                        chip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onActionSelected(category, selectedItems);
                            }
                        });
                        tagContainer.addView(chip);
                    }

                    // "Done" button → return to single mode
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSelectionMode(SelectionMode.SINGLE);
                        }
                    });

                    // Auto-select "Date" when at drill-down level
                    if (getDataStackSize() > 1) {
                        // The sort change is posted so it runs after this setup pass. The loop
                        // does not stop at a match, so the last option named dateLabel wins.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                for (int ii = 0; ii < getSortOptions().size(); ii++) {
                                    if (getSortOptions().get(ii).getName().equals(dateLabel)) {
                                        selectSort(ii);
                                    }
                                }
                            }
                        });
                    }
                }

                /**
                 * Configure the UI for SINGLE selection mode.
                 * Sets up toolbar, filter popup, sort container, mode toggle, etc.
                 */
                private void setupSingleMode() {
                    countText.setVisibility(View.GONE);
                    countText.setOnClickListener(null);

                    titleText.setText(currentSort);

                    // Layout toggle button (grid/list)
                    if (modeVisible) {
                        modeToggle.setVisibility(View.VISIBLE);
                    } else {
                        modeToggle.setVisibility(View.GONE);
                    }

                    modeToggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Save scroll position before layout switch
                            saveScrollPosition();

                            // Cycle through the available layouts
                            layoutIndex++;
                            // The saved position above comes from the outgoing layout, because
                            // layoutIndex is read before it is incremented. The restore below
                            // applies it to the incoming layout.
                            layoutIndex = layoutIndex % layoutManagers.size();
                            // The icon shows the layout the next click would switch to. With two
                            // layouts and the index now 1, it shows icon (1 + 1) % 2 = 0, the grid
                            // icon.
                            modeToggle.setImageResource(iconResIds.get((layoutIndex + 1) % iconResIds.size()));

                            // Swap layout manager and adapter on the RecyclerView
                            recyclerView.setLayoutManager(layoutManagers.get(layoutIndex));
                            // This new adapter resets filteredItems to displayedItems as a side
                            // effect of its constructor.
                            adapter = new ItemAdapter(itemLayoutIds.get(layoutIndex));
                            recyclerView.setAdapter(adapter);
                            // This pops the entry pushed by saveScrollPosition just above, keeping
                            // the stack balanced across toggles.
                            restoreScrollPosition();
                        }
                    });

                    // Sort container
                    updateSortVisibility();
                    sortContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSortDialog();
                        }
                    });

                    // Back button for drill-down navigation
                    if (getDataStackSize() > 1) {
                        // Drill-down levels hide the title and sort controls and show the back
                        // button instead. The root level restores them.
                        backButton.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.GONE);
                        sortContainer.setVisibility(View.GONE);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                for (int ii = 0; ii < getSortOptions().size(); ii++) {
                                    if (getSortOptions().get(ii).getName().equals(dateLabel)) {
                                        selectSort(ii);
                                    }
                                }
                            }
                        });
                    } else {
                        backButton.setVisibility(View.GONE);
                        titleText.setVisibility(View.VISIBLE);
                        updateSortVisibility();
                    }

                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popDataStack();
                        }
                    });

                    // Optional label of the "Select" button
                    if (headerText != null) {
                        ((TextView) selectButton).setText(headerText);
                    }

                    if (selectVisible) {
                        selectButton.setVisibility(View.VISIBLE);
                    } else {
                        selectButton.setVisibility(View.GONE);
                    }
                    selectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSelectionMode(SelectionMode.MULTIPLE);
                        }
                    });

                    // Category filter popup
                    if (dataSource.isGroupingEnabled()) {
                        filterButton.setVisibility(View.VISIBLE);
                        // Calling this here rebuilds the popup's list from the current filters on
                        // every refresh.
                        showCategoryPopup();
                    } else {
                        filterButton.setVisibility(View.GONE);
                    }
                    // The dropdown flag controls the click handler and the arrow drawable
                    // independently of whether the filter button is visible.
                    if (dropdownEnabled) {
                        filterButton.setOnClickListener(popupClickListener);
                        titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0);
                    } else {
                        filterButton.setOnClickListener(null);
                        titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    // Toggle icon shows the next layout
                    modeToggle.setImageResource(iconResIds.get((layoutIndex + 1) % iconResIds.size()));
                }

                /** Show/hide the sort container. */
                private void updateSortVisibility() {
                    if (sortVisible) {
                        sortContainer.setVisibility(View.VISIBLE);
                    } else {
                        sortContainer.setVisibility(View.GONE);
                    }
                }

                /**
                 * Configure the UI for RESTORE selection mode.
                 * Sets up the search bar, select-all icon, and restore confirmation.
                 */
                private void setupRestoreMode() {
                    countText.setVisibility(View.VISIBLE);
                    // Configure "Select All" icon for this mode
                    selectAllIcon.setColorFilter(getResources().getColor(R.color.icon_tint));
                    titleText.setText(currentSort);
                    selectAllIcon.setOnClickListener(selectAllListener);

                    // Filter button
                    if (dataSource.isGroupingEnabled()) {
                        filterButton.setVisibility(View.VISIBLE);
                        showCategoryPopup();
                    } else {
                        filterButton.setVisibility(View.GONE);
                    }
                    if (dropdownEnabled) {
                        filterButton.setOnClickListener(popupClickListener);
                        titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0);
                    } else {
                        filterButton.setOnClickListener(null);
                        titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    // Search text watcher; the one added by the previous refresh is removed first
                    searchInput.removeTextChangedListener(searchWatcher);
                    searchWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The latest text is kept so updateSelectionCount can re-run the same
                            // search after the selection is reset.
                            searchText = s;
                            adapter.getFilter().filter(searchText);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    };
                    searchInput.addTextChangedListener(searchWatcher);

                    // Search icon click → open search
                    searchIcon.setColorFilter(getResources().getColor(R.color.icon_tint));
                    searchIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openSearch();
                        }
                    });

                    // Close icon click → close search and reset filter
                    closeSearchIcon.setColorFilter(getResources().getColor(R.color.icon_tint));
                    closeSearchIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing only animates. The posted setText("") then goes through the
                            // text watcher with an empty constraint, which restores every item of
                            // filteredItems.
                            closeSearch();
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    searchInput.setText("");
                                }
                            });
                        }
                    });

                    // Count click → shake when nothing is selected, else confirm the first action
                    countText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With nothing selected, the count label is shaken instead of opening
                            // the confirmation.
                            if (selectedItems != null && selectedItems.size() <= 0) {
                                YoYo.with(Techniques.Tada).duration(500L).playOn(countText);
                            } else {
                                // The message is the restore string, the count and the items
                                // string, for example restore + " 3 " + items with 3 selected.
                                AlertDialogs.showConfirmDialog(getActivity(),
                                        true,
                                        getString(R.string.restore),
                                        getString(R.string.restore) + " " + selectedItems.size() + " "
                                                + getString(R.string.items),
                                        getString(R.string.restore),
                                        getString(R.string.button_no),
                                        true,
                                        true,
                                        new AlertDialogs.OnConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                // Confirming always runs the first action, so
                                                // getMenuActions() must not be empty in RESTORE mode.
                                                onActionSelected(getMenuActions().get(0), selectedItems);
                                            }
                                        },
                                        new AlertDialogs.OnCancelListener() {
                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                            }
                        }
                    });

                    // This runs on every updateView while in RESTORE. Any refresh therefore clears
                    // the selection, resets the count to 0 and re-runs the current search text.
                    updateSelectionCount();
                }

                // ── Search toggle helpers ───────────────────────────────

                /**
                 * Close the search bar: swap the close icon for the search icon
                 * and slide out the search input field.
                 */
                private void closeSearch() {
                    // The search icon and the input are only animated from inside the close icon's
                    // animation listener, so their animations depend on that first one.
                    YoYo.with(Techniques.ZoomOut)
                            .duration(200L)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // After zoom-out, zoom in the search icon
                                    YoYo.with(Techniques.ZoomIn)
                                            .duration(200L)
                                            .withListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationStart(Animator animator) {
                                                    // Show search icon
                                                    searchIcon.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animator) {
                                                    // Hide close icon
                                                    closeSearchIcon.setVisibility(View.INVISIBLE);
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animator) {
                                                }
                                            })
                                            .playOn(searchIcon);

                                    // Slide out the search input
                                    YoYo.with(Techniques.SlideOutRight)
                                            .duration(200L)
                                            .withListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationStart(Animator animator) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animator) {
                                                    // Hide the input after animation
                                                    searchInput.setVisibility(View.INVISIBLE);
                                                    // Close keyboard
                                                    new Handler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The keyboard is closed in a posted runnable that
                                                            // calls getActivity(), so the fragment must still be
                                                            // attached when it runs.
                                                            InputMethodManager imm =
                                                                    (InputMethodManager) getActivity().getSystemService(
                                                                            Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animator) {
                                                }
                                            })
                                            .playOn(searchInput);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }
                            })
                            .playOn(closeSearchIcon);
                }

                /**
                 * Open the search bar: swap the search icon for the close icon
                 * and slide in the search input field.
                 */
                private void openSearch() {
                    YoYo.with(Techniques.ZoomOut)
                            .duration(200L)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // After zoom-out completes, zoom in the close icon
                                    YoYo.with(Techniques.ZoomIn)
                                            .duration(200L)
                                            .withListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationStart(Animator animator) {
                                                    // Show close icon
                                                    closeSearchIcon.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animator) {
                                                    // Hide search icon
                                                    searchIcon.setVisibility(View.INVISIBLE);
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animator) {
                                                }
                                            })
                                            .playOn(closeSearchIcon);

                                    // Slide in the search input
                                    YoYo.with(Techniques.SlideInRight)
                                            .duration(200L)
                                            .withListener(new AnimatorListenerAdapter() {
                                                // The input is made visible from the slide-in
                                                // listener so it can be shown before its animation.
                                                @Override
                                                public void onAnimationStart(Animator animator) {
                                                    // Show the input before animation
                                                    searchInput.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animator) {
                                                    // Open keyboard
                                                    new Handler().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            InputMethodManager imm =
                                                                    (InputMethodManager) getActivity().getSystemService(
                                                                            Context.INPUT_METHOD_SERVICE);
                                                            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animator) {
                                                }
                                            })
                                            .playOn(searchInput);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }
                            })
                            .playOn(searchIcon);
                }
            });
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  CATEGORY POPUP
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Prepare the category filter popup. Does nothing in MULTIPLE mode.
     */
    public void showCategoryPopup() {
        // This prepares the popup without showing it. In MULTIPLE mode nothing happens, and the
        // popup left from an earlier mode is untouched.
        boolean editable = isShelfTabEnabled();
        if (selectionMode != SelectionMode.MULTIPLE) {
            ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1,
                    dataSource.getShelfNames()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View itemView = super.getView(position, convertView, parent);
                    TextView textItem = ((TextView) itemView.findViewById(android.R.id.text1));
                    textItem.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
                    textItem.setGravity(Gravity.CENTER);
                    return itemView;
                }
            };

            // setSelectionMode sets popupMenu to null for SINGLE and RESTORE. That makes a new
            // popup get built here against the filter button of the freshly inflated toolbar. In
            // between, the existing popup is reused and only its list contents are replaced.
            if (popupMenu == null) {
                popupMenu = new SortPopup(
                        filterButton,
                        R.layout.popup_filter);
            }

            View view = popupMenu.getContentView();

            ListView listView = (ListView) view.findViewById(R.id.popup_list);
            TextView txtManage = (TextView) view.findViewById(R.id.popup_manage);
            // The font asset is loaded again on every call.
            Typeface myFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
            txtManage.setTypeface(myFont);
            if (!editable) {
                txtManage.setVisibility(View.GONE);
            } else {
                txtManage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.dismiss();
                        showManageCategories();
                    }
                });
            }
            listView.setAdapter(filterAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The order is anchor animation, then dismiss, which hides the overlay through
                    // the dismiss listener, then setCurrentSort, which updates the title and calls
                    // onSortChanged.
                    animateAnchor();
                    popupMenu.dismiss();
                    // The filter name is looked up again by position at click time. getShelfNames()
                    // must keep the same order between building the list and the click.
                    setCurrentSort(dataSource.getShelfNames().get(position));
                }
            });
            // This hides the overlay that popupClickListener makes visible when the popup is
            // shown.
            popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupAnchor.setVisibility(View.GONE);
                }
            });
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  CATEGORY MANAGEMENT DIALOGS
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Check if a category name is one of the built-in defaults that cannot be renamed.
     *
     * @param category the category name to check
     * @return {@code true} if this is a built-in or empty category
     */
    public boolean isDefaultCategory(String category) {
        // The comparisons use localized strings, so the same name in another language is not a
        // default. An empty name also counts as a default. category must not be null.
        return category.equals(getString(R.string.all)) ||
                category.equals(getString(R.string.category_favorites)) ||
                category.equals(getString(R.string.category_downloaded)) ||
                category.equals(getString(R.string.category_purchased)) ||
                category.equals(getString(R.string.category_archived)) ||
                category.equals(getString(R.string.category_system)) ||
                category.isEmpty();
    }

    protected void onSelectionChanged(boolean isSelected) {
    }

    public void setupRecyclerView(RecyclerView recyclerView, RecyclerView.OnScrollListener onScrollListener) {
    }

    public boolean isDimmed(T item) {
        return false;
    }

    protected int getPopupGravity() {
        return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof AppEvent && ((AppEvent) data).getType() == AppEvent.PROFILE_UPDATED) {
            onSelectionChanged(true);
            if (melnevex.lib.v3.util.AgeUtils.isUnder17(melnevex.lib.v3.account.UserSession.getInstance().getBirthDate())) {
                Toast.makeText(getActivity(), "Under 17", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Age 17+", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  FRAGMENT LIFECYCLE
    // ═════════════════════════════════════════════════════════════════════

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerObserver();
        // The labels are static, so the last fragment created sets them for every instance.
        // noneLabel is never replaced and stays the unset marker.
        allLabel = StorageManager.activity.getResources().getString(R.string.all);
        dateLabel = StorageManager.activity.getResources().getString(R.string.sort_date);
        addedLabel = StorageManager.activity.getResources().getString(R.string.sort_added);
        recentLabel = StorageManager.activity.getResources().getString(R.string.sort_recent);
        titleLabel = StorageManager.activity.getResources().getString(R.string.sort_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept. Later calls return the same view, so the setup
        // below, including the popup built from getMenuActions(), runs only once.
        if (rootView == null) {
            rootView = inflater.inflate(layoutResId, container, false);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light
            );

            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recycler_view);
            toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            toolbarHeight = toolbar.getLayoutParams().height;

            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            // Initialize empty state
            emptyContainer = (ViewGroup) rootView.findViewById(R.id.empty_container);
            // Initialize popup overlay
            popupAnchor = rootView.findViewById(R.id.popup_overlay);

            countText = (TextView) rootView.findViewById(R.id.selection_count);
            // This is the starting text of the count label before any selection exists.
            countText.setText("0 " + getString(R.string.restore));

            // ── Initialize layout managers ────────────────────────
            initLayoutManagers();

            // Initialize action popup
            ArrayAdapter<String> popupAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, getMenuActions());
            filterPopup = new ListPopupWindow(getActivity());
            filterPopup.setAdapter(popupAdapter);
            filterPopup.setWidth(600);
            filterPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The action name is looked up again by position, so getMenuActions() must keep
                    // the order it had when the popup was built.
                    onActionSelected(getMenuActions().get(position), selectedItems);
                    filterPopup.dismiss();
                }
            });

            // This inflates the toolbar for the current mode and binds its views. It needs
            // rootView, the layout managers and the adapter to be set up first.
            setSelectionMode(getSelectionMode());
        }
        return rootView;
    }

    /**
     * Initialize RecyclerView layout managers and assign the current layout.
     */
    private void initLayoutManagers() {
        gridLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.grid_columns));
        linearLayoutManager = new LinearLayoutManager(getActivity());

        iconResIds.clear();
        // The grid is included when enabled, and also when the list is disabled, so at least one
        // layout always exists. With (grid, dual) = (true, true) the list is [grid, list]. With
        // (false, true) it is [list]. With (true, false) or (false, false) it is [grid].
        if (gridEnabled || !dualLayout) {
            iconResIds.add(R.drawable.ic_grid);
        }
        // The icons, layout managers and item layouts are all built under the same two conditions,
        // so one index selects matching entries in all three lists.
        if (dualLayout) {
            iconResIds.add(R.drawable.ic_list);
        }
        layoutManagers.clear();
        if (gridEnabled || !dualLayout) {
            layoutManagers.add(gridLayoutManager);
        }
        if (dualLayout) {
            layoutManagers.add(linearLayoutManager);
        }

        itemLayoutIds.clear();
        if (gridEnabled || !dualLayout) {
            itemLayoutIds.add(R.layout.item_grid);
        }
        if (dualLayout) {
            itemLayoutIds.add(R.layout.item_list);
        }
        // This keeps the saved index in range when fewer layouts are available. For example, index
        // 1 with a single layout becomes 0.
        layoutIndex = layoutIndex % layoutManagers.size();

        // The adapter must exist before setSelectionMode runs from onCreateView, because that path
        // notifies the adapter and updateView uses it.
        adapter = new ItemAdapter(itemLayoutIds.get(layoutIndex));
        recyclerView.setLayoutManager(layoutManagers.get(layoutIndex));
        recyclerView.setAdapter(adapter);
        this.setupRecyclerView(recyclerView, (RecyclerView.OnScrollListener) null);
    }

    // ═════════════════════════════════════════════════════════════════════
    //  UTILITIES
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Animate the anchor container back to zero translationY (used after a category is picked).
     */
    private void animateAnchor() {
        if (anchorView != null) {
            // This animates from the current translation back to 0 over 100 ms. With no anchor
            // set, nothing happens.
            ObjectAnimator animation = ObjectAnimator.ofFloat(anchorView, "translationY", anchorView.getTranslationY(), 0);
            animation.setDuration(100);
            animation.start();
        }
    }

    /**
     * Set the container that is animated back after a category is picked.
     *
     * @param view the view whose translation is reset
     */
    public void setAnchorView(ViewGroup view) {
        this.anchorView = view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spice manager binds to the activity chosen in the constructor, which falls back to
        // StorageManager.activity.
        if (!spiceManager.isStarted()) {
            spiceManager.start(hostActivity);
        }
        if (!dataLoaded) {
            loadData();
            // The flag is set after loadData returns, so later starts skip loading unless a
            // subclass clears dataLoaded.
            dataLoaded = true;
        }
    }

    @Override
    public void onStop() {
        // The spice manager is stopped before the superclass's onStop.
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }

    // ═════════════════════════════════════════════════════════════════════
    //  SELECTION MODE MANAGEMENT
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Get the current selection mode.
     *
     * @return the active {@link SelectionMode}
     */
    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    /**
     * Get the number of data-stack levels (1 = root, 2+ = drill-down).
     *
     * @return the stack depth
     */
    public int getDataStackSize() {
        return dataStack.size();
    }

    /**
     * Get the data source currently in use.
     *
     * @return the {@link DataSource} instance
     */
    public DataSource<T> getDataSource() {
        return dataSource;
    }

    /**
     * Toggle between SINGLE and MULTIPLE selection modes; RESTORE stays RESTORE.
     *
     * @return the new selection mode
     */
    public SelectionMode toggleSelectionMode() {
        if (selectionMode == SelectionMode.SINGLE) {
            setSelectionMode(SelectionMode.MULTIPLE);
        } else if (selectionMode == SelectionMode.RESTORE) {
            // RESTORE is re-applied rather than left alone, so a long click in RESTORE still
            // rebuilds the toolbar and clears the selection.
            setSelectionMode(SelectionMode.RESTORE);
        } else {
            setSelectionMode(SelectionMode.SINGLE);
        }
        return selectionMode;
    }

    /**
     * Set the selection mode and reconfigure the toolbar UI.
     *
     * @param mode the new selection mode
     */
    public void setSelectionMode(SelectionMode mode) {
        // Even re-applying the same mode clears the selection and rebuilds the toolbar.
        selectionMode = mode;
        selectedItems.clear();

        if (selectionMode == SelectionMode.MULTIPLE) {
            // The previous toolbar's views are removed, and fields bound by other modes keep
            // pointing at those removed views.
            toolbar.removeAllViews();
            // Pull-to-refresh is off in MULTIPLE and RESTORE and is turned back on only by the
            // SINGLE branch.
            swipeRefresh.setEnabled(false);
            View actionView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.toolbar_multiple, null);

            toolbar.addView(actionView);
            // The lookups go through rootView after addView, so they only find the views once the
            // new toolbar is attached.
            tagContainer = (LinearLayout) rootView.findViewById(R.id.tag_container);
            doneButton = rootView.findViewById(R.id.done_button);
            selectAllIcon = (ImageView) rootView.findViewById(R.id.select_all);
        } else if (selectionMode == SelectionMode.RESTORE) {
            toolbar.removeAllViews();
            swipeRefresh.setEnabled(false);
            View actionView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.toolbar_restore, null);

            toolbar.addView(actionView);
            selectAllIcon = (ImageView) rootView.findViewById(R.id.select_all);
            filterButton = rootView.findViewById(R.id.filter_button);
            popupMenu = null;
            titleText = (TextView) rootView.findViewById(R.id.title_text);
            searchIcon = (ImageView) rootView.findViewById(R.id.search_icon);
            closeSearchIcon = (ImageView) rootView.findViewById(R.id.close_search);
            searchInput = (EditText) rootView.findViewById(R.id.search_input);
        } else {
            // Configure toolbar for SINGLE mode
            toolbar.removeAllViews();
            View actionView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.toolbar_single, null);

            toolbar.addView(actionView);
            headerContainer = (ViewGroup) rootView.findViewById(R.id.header_container);
            footerContainer = (ViewGroup) rootView.findViewById(R.id.footer_container);
            backButton = rootView.findViewById(R.id.back_button);
            selectButton = rootView.findViewById(R.id.select_button);
            filterButton = rootView.findViewById(R.id.filter_button);
            popupMenu = null;
            modeToggle = (ImageView) rootView.findViewById(R.id.layout_toggle);

            sortContainer = (RelativeLayout) rootView.findViewById(R.id.sort_container);
            initialText = (TextView) rootView.findViewById(R.id.sort_initial);
            titleText = (TextView) rootView.findViewById(R.id.title_text);

            modeToggle.setColorFilter(getResources().getColor(R.color.icon_tint));

            swipeRefresh.setEnabled(true);

            if (dataSource.isGroupingEnabled()) {
                filterButton.setVisibility(View.VISIBLE);
            } else {
                filterButton.setVisibility(View.GONE);
            }
            if (selectVisible) {
                selectButton.setVisibility(View.VISIBLE);
            } else {
                selectButton.setVisibility(View.GONE);
            }
            // This also runs from onCreateView before any data has been pushed, when the stack is
            // still empty.
            if (dataStack.size() > 1) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        }

        // Any exception thrown while refreshing icon flags or notifying is dropped, and refresh
        // still runs.
        try {
            for (ListItem<T> item : displayedItems) {
                item.setIconShown(dataSource.isDownloadable(item.getData()));
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
        refresh();
    }

    /**
     * Show a dialog listing the sort options.
     */
    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The dialog index is passed straight to selectSort, so options keep the getSortOptions()
        // order.
        final CharSequence[] options = new CharSequence[getSortOptions().size()];
        for (int i = 0; i < getSortOptions().size(); i++) {
            options[i] = getSortOptions().get(i).getName();
        }

        builder.setTitle(StorageManager.activity.getResources().getString(R.string.sort_by))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectSort(which);
                    }
                });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Show a dialog for choosing one of the categories.
     *
     * @param title the dialog title
     * @param listener click listener for the selected option index
     */
    public void showCategoryDialog(String title, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // This lists getCustomShelfNames(), not getShelfNames(), so the index passed to listener refers to the
        // category list.
        final CharSequence[] options = new CharSequence[dataSource.getCustomShelfNames().size()];
        for (int i = 0; i < dataSource.getCustomShelfNames().size(); i++) {
            options[i] = dataSource.getCustomShelfNames().get(i);
        }

        builder.setTitle(title)
                .setItems(options, listener);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Show the "Manage Categories" dialog with add, rename (long click) and swipe-to-delete support.
     * Built-in categories cannot be renamed.
     */
    public void showManageCategories() {
        ListView categoryList = AlertDialogs.showListDialog(getActivity(),
                StorageManager.activity.getResources().getString(R.string.manage_categories),
                StorageManager.activity.getString(R.string.button_add),
                StorageManager.activity.getString(R.string.button_close),
                StorageManager.activity.getString(R.string.button_edit),
                new AlertDialogs.OnAddListener() {
                    @Override
                    public void onAdd(Dialog dialog) {
                        showEditDialog(StorageManager.activity.getResources().getString(R.string.add_category), "", EditAction.ADD);
                    }
                },
                new AlertDialogs.OnCloseListener() {
                    @Override
                    public void onClose(Dialog dialog) {
                        dialog.dismiss();
                    }
                },
                new AlertDialogs.OnEditListener() {
                    @Override
                    public void onEdit(Dialog dialog) {
                        swipeAdapter.setMode(Attributes.Mode.Multiple);
                        for (int i = 0; i < swipeAdapter.getCount(); i++) {
                            if (!swipeAdapter.isOpen(i)) {
                                swipeAdapter.openItem(i);
                            } else {
                                swipeAdapter.closeAllItems();
                            }
                        }
                    }
                },
                Dimens.getDialogWidth(StorageManager.activity));

        // The adapter is created after the dialog returns. The edit listener reads the
        // swipeAdapter field at click time, so it uses this instance.
        swipeAdapter = new SwipeListAdapter(getActivity(), dataSource.getCustomShelfNames()) {
            @Override
            public void onDeleteClick(View clickedView, int position) {
                // Open rows are closed before the delete. The name is then taken from the current
                // categories by position, and the list is reloaded from the data source.
                for (int i = 0; i < swipeAdapter.getCount(); i++) {
                    if (swipeAdapter.isOpen(i)) {
                        swipeAdapter.closeItem(i);
                    }
                }

                onShelfEdited(EditAction.DELETE, dataSource.getCustomShelfNames().get(position), "");
                refreshSwipeAdapter();
            }
        };
        // Single mode allows only one row to be swiped open at a time. The dialog's edit button
        // switches to Multiple.
        swipeAdapter.setMode(Attributes.Mode.Single);
        if (categoryList != null) {
            categoryList.setAdapter(swipeAdapter);
            categoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // A long press on an open row is consumed and nothing else happens. Built-in
                    // categories are never offered for renaming.
                    if (swipeAdapter.isOpen(position)) {
                        return true;
                    } else if (!isDefaultCategory(dataSource.getCustomShelfNames().get(position))) {
                        showEditDialog(StorageManager.activity.getResources().getString(R.string.rename_category),
                                dataSource.getCustomShelfNames().get(position), EditAction.RENAME);
                    }
                    // For a closed row the long press is not consumed.
                    return false;
                }
            });
        }
    }

    private void refreshSwipeAdapter() {
        if (swipeAdapter != null) {
            swipeAdapter.setItems(dataSource.getCustomShelfNames());
            swipeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Show a text input dialog for adding or renaming a category.
     *
     * @param hint   the dialog title
     * @param name   the current name (empty for add, non-empty for rename)
     * @param action the action to perform (ADD / RENAME / DELETE)
     */
    private void showEditDialog(final String hint,
                                final String name,
                                final EditAction action) {
        AlertDialogs.showInputDialog(getActivity(),
                hint,
                getString(R.string.button_save),
                getString(R.string.button_cancel),
                // ─── onConfirmEdit ──────────────────────
                new AlertDialogs.OnInputConfirmListener() {
                    @Override
                    public void onConfirm(EditText inputTag, Dialog dialog) {
                        inputTag.setError(null);
                        // Surrounding whitespace is trimmed. An empty name shows an error and
                        // leaves the dialog open.
                        if (TextUtils.isEmpty(inputTag.getText().toString().trim())) {
                            inputTag.setError(Html.fromHtml("This field is required"));
                            inputTag.requestFocus();
                        } else {
                            // For RENAME, name is the old name; for ADD it is "".
                            onShelfEdited(action, name, inputTag.getText().toString().trim());
                            dialog.dismiss();
                        }

                        // The category list is reloaded whether or not the input was accepted.
                        refreshSwipeAdapter();
                    }
                }
                // ─── onCancelEdit ───────────────────────
                , new AlertDialogs.OnInputCancelListener() {
                    @Override
                    public void onCancel(EditText inputTag, Dialog dialog) {
                        dialog.dismiss();

                        refreshSwipeAdapter();
                    }
                }, Dimens.getDialogWidth(StorageManager.activity), name);
    }

    /**
     * Select a sort option, re-sort the displayed items and update the sort indicator.
     */
    private void selectSort(int position) {
        // A same-index selection does nothing, so previousIndex is only overwritten by a real
        // change and popDataStack can return to the outgoing index.
        if (getSortIndex() != position) {
            previousIndex = sortIndex;
            sortIndex = position;
            // The subclass is notified before displayedItems is re-sorted and rebound.
            onSortOptionSelected(getSortOptions().get(sortIndex));
            displayedItems = itemFilter.apply(displayedItems, getSortOptions().get(sortIndex));
            // initialText is bound only by the SINGLE toolbar, so this line needs a SINGLE setup
            // to have happened first.
            if (getSortOptions().get(sortIndex).getName().substring(0, 1).equals("\u0e40")) {
                initialText.setText(getSortOptions().get(sortIndex).getName().substring(1, 2));
            } else {
                initialText.setText(getSortOptions().get(sortIndex).getName().substring(0, 1));
            }
            adapter.notifyDataSetChanged();
        }
    }

    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * Select all displayed items.
     */
    public void selectAll() {
        // The selection is cleared first, so the contains check only guards against duplicates
        // within displayedItems. For example, 5 displayed items give 5 selected.
        selectedItems.clear();

        for (ListItem<T> i : displayedItems) {
            if (!selectedItems.contains(i)) {
                selectedItems.add(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clear the current multi-selection set.
     */
    public void clearSelection() {
        selectedItems.clear();
        adapter.notifyDataSetChanged();
    }

    // ═════════════════════════════════════════════════════════════════════
    //  DATA NOTIFICATION
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Notify the adapter that the underlying data has changed.
     */
    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Clear the selection, reset the count display and re-apply the search filter.
     */
    public void updateSelectionCount() {
        // Despite the name, this first empties the selection, so the count always shows 0
        // afterwards.
        if (selectedItems != null) {
            selectedItems.clear();
        }
        if (countText != null) {
            countText.setText(selectedItems.size() + " " + this.getString(R.string.restore));
        }
        notifyDataChanged();
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread.
        // displayedItems is replaced only later, not before this method returns.
        adapter.getFilter().filter(searchText);
    }

    public void notifyItemChanged(int position) {
        adapter.notifyItemChanged(position);
        Log.d("noti", "noti position " + position);
    }

    // ═════════════════════════════════════════════════════════════════════
    //  PUBLIC API
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Enable or disable click interactions on the list items.
     *
     * @param enabled {@code true} to allow clicks, {@code false} to block them
     */
    public void setClickEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    public void setLoadingVisible(boolean visible) {
        // This needs an attached activity, because getActivity() is called directly.
        if (visible) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Get the current sort/filter name.
     *
     * @return the current sort/filter name
     */
    public String getCurrentSort() {
        return currentSort;
    }

    /**
     * Set the current filter, update the header title and notify the subclass.
     *
     * @param currentSort the filter name to apply
     */
    public void setCurrentSort(String currentSort) {
        // displayedItems is not rebuilt here. Any re-filtering is left to onSortChanged.
        this.currentSort = currentSort;
        titleText.setText(this.currentSort);
        onSortChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the grid at index 0 reacts. In list layout a configuration change does nothing
        // here.
        if (gridEnabled) {
            if (layoutIndex == 0) {
                // The column count is read again because the resource can differ per
                // configuration.
                gridLayoutManager.setSpanCount(getResources().getInteger(R.integer.grid_columns));
                recyclerView.setVisibility(View.INVISIBLE);
                recyclerView.setLayoutManager(gridLayoutManager);
                restoreScrollPositionDelayed();
            }
        }
    }

    /**
     * After a delay, refresh the visible item range and show the list again.
     */
    private void restoreScrollPositionDelayed() {
        // The list stays invisible for 800 ms after a rotation so the new column count settles
        // before it is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    int firstVisible = gridLayoutManager.findFirstVisibleItemPosition();
                    // The count includes both ends. If the first visible is 4 and the last 11, 11 - 4 + 1 =
                    // 8 items starting at 4 are passed.
                    int visibleItemCount = gridLayoutManager.findLastVisibleItemPosition() - firstVisible + 1;
                    adapter.notifyItemRangeChanged(firstVisible, visibleItemCount);
                }
                recyclerView.setVisibility(View.VISIBLE);
            }
        }, 800);
    }

    // ── Empty state control ──────────────────────────────────────────────
    protected boolean isEmptyVisible() {
        return emptyVisible;
    }

    /**
     * This only sets the flag. The empty view changes on the next updateView.
     */
    public void setEmptyVisible(boolean emptyVisible) {
        this.emptyVisible = emptyVisible;
    }

    /**
     * Get the RoboSpice spice manager.
     *
     * @return the configured spice manager
     */
    protected SpiceManager getSpiceManager() {
        return spiceManager;
    }

    /**
     * Apply a filter and refresh the display immediately.
     *
     * @param sort the filter name to apply
     */
    public void applySort(String sort) {
        // Unlike setCurrentSort, this does not call onSortChanged. The title is updated through
        // the posted updateView.
        this.currentSort = sort;
        refresh();
    }

    // ── Layout control ───────────────────────────────────────────────────

    /**
     * Show or hide the layout toggle button.
     *
     * @param visible {@code true} to show, {@code false} to hide
     */
    public void setModeVisible(boolean visible) {
        this.modeVisible = visible;
        refresh();
    }

    /**
     * Enable or disable the list layout option.
     *
     * @param dualLayout {@code true} to allow the list layout
     */
    public void setDualLayout(boolean dualLayout) {
        // This only refreshes the toolbar. The layout lists are built in initLayoutManagers when
        // the view is first created.
        this.dualLayout = dualLayout;
        refresh();
    }

    /**
     * Enable or disable the grid layout option.
     *
     * @param gridEnabled {@code true} to allow the grid layout
     */
    public void setGridEnabled(boolean gridEnabled) {
        // Like setDualLayout, this does not rebuild the layout lists. The saved and restored
        // scroll positions use the new value immediately.
        this.gridEnabled = gridEnabled;
        refresh();
    }

    /**
     * Enable or disable the category dropdown popup.
     * When {@code false}, clicking the filter button does nothing and
     * the dropdown arrow drawable is removed.
     *
     * @param dropdownEnabled {@code true} to allow the popup
     */
    public void setDropdownEnabled(boolean dropdownEnabled) {
        // This takes effect on the next updateView, because no refresh is triggered here.
        this.dropdownEnabled = dropdownEnabled;
    }

    // ── Back button management ───────────────────────────────────────────

    /**
     * Handle the system back button.
     * <p>
     * In MULTIPLE mode, fires the "Done" button to return to SINGLE.
     * In SINGLE mode with a visible back button, fires the back button
     * to pop the data stack.
     *
     * @return {@code true} if the back press was consumed
     */
    public boolean handleBackPressed() {
        // isShown keeps a hidden button from consuming the press. In RESTORE the back press is
        // never consumed.
        if (selectionMode == SelectionMode.MULTIPLE && doneButton.isShown()) {
            doneButton.performClick();
        } else if (selectionMode == SelectionMode.SINGLE && backButton.isShown()) {
            backButton.performClick();
        } else {
            return false;
        }
        return true;
    }

    // ═════════════════════════════════════════════════════════════════════
    //  ABSTRACT METHODS — subclasses MUST implement these
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Return the list of available sort options.
     */
    public abstract List<FilterOption<ListItem<T>>> getSortOptions();

    /**
     * Load or refresh the item data. Called once on {@link #onStart()} and on
     * swipe-to-refresh.
     */
    public abstract void loadData();

    /**
     * Called after the filter selection changes.
     */
    public abstract void onSortChanged();

    // ═════════════════════════════════════════════════════════════════════
    //  INNER CLASSES & ENUMS
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Click listener that ignores clicks within 600 ms of the previous one.
     */
    public abstract class ThrottledClickListener implements View.OnClickListener {
        private long lastClickTime;

        @Override
        public final void onClick(View v) {
            // uptimeMillis is not affected by wall-clock changes. Because lastClickTime starts at
            // 0, the first click goes through once the device has been up longer than 600 ms.
            long now = SystemClock.uptimeMillis();
            long delta = now - lastClickTime;
            lastClickTime = now;
            // lastClickTime is updated even when a click is ignored, so a steady run of clicks
            // under 600 ms apart is ignored after the first. For example, clicks at 1000, 1400 and
            // 1900 ms fire only the first (deltas 400 and 500).
            if (delta > 600) {
                onThrottledClick(v);
            }
        }

        public abstract void onThrottledClick(View v);
    }

    /**
     * Popup showing the category list below or above its anchor.
     */
    public class SortPopup extends PopupBase {

        private ImageView arrowUp;
        private ImageView arrowDown;
        private ListView listView;
        private LinearLayout popupContainer;

        private List<ServiceItem> sortItems = new ArrayList<ServiceItem>();

        private boolean arrowVisible = false;

        private boolean animating = true;

        private boolean sizeMeasured = false;

        private View anchorView;
        private Context context;

        private final LayoutInflater inflater;

        private final View contentView;

        private int arrowStyle;

        public SortPopup(View anchor, int layoutResId) {
            super(anchor);
            // Because this is set to true, showAtAnchor never calls resizeContainer for popups
            // made through this constructor.
            this.sizeMeasured = true;
            this.anchorView = anchor;
            context = anchor.getContext();
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(layoutResId, null);
            setContentView(contentView);
            listView = (ListView) contentView.findViewById(R.id.popup_list);

            // A popup gravity of 0 selects animation style 1; any other gravity selects style 3.
            if (BaseListFragment.this.getPopupGravity() == 0) {
                this.arrowStyle = 1;
            } else {
                this.arrowStyle = 3;
            }
        }

        public View getContentView() {
            return contentView;
        }

        public void showAtAnchor() {
            if (!sizeMeasured) {
                resizeContainer();
            }
            preShow();

            int[] location = new int[2];

            // Get anchor view coordinates
            anchor.getLocationOnScreen(location);

            // Get anchor rectangle
            Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

            contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Compute size
            int contentHeight = contentView.getMeasuredHeight();
            int contentWidth = contentView.getMeasuredWidth();
            // Get window manager to compute screen size
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();

            int xPos;
            boolean onTop;
            // If the popup would run past the right screen edge, its right edge is aligned with
            // the anchor's. With a 1080 px screen, anchor left 900, width 100 and content 300, 900
            // + 300 > 1080, so x = 900 - (300 - 100) = 700.
            if (anchorRect.left + contentWidth > screenWidth) {
                xPos = anchorRect.left - (contentWidth - anchor.getWidth());
            } else {
                // An anchor wider than the content centres the popup under it. Otherwise the left
                // edges line up.
                if (anchor.getWidth() > contentWidth) {
                    xPos = anchorRect.centerX() - (contentWidth / 2);
                } else {
                    xPos = anchorRect.left;
                }
            }
            // The popup goes above when there is more room above than below. With a 1920 px screen
            // and an anchor spanning 1500 to 1600, 1500 > 320, so it goes on top.
            onTop = anchorRect.top > screenHeight - anchorRect.bottom;
            int yPos;
            if (onTop) {
                if (contentHeight > anchorRect.top) {
                    yPos = 15;
                    listView.getLayoutParams().height = anchorRect.top - anchor.getHeight();
                } else {
                    yPos = anchorRect.top - contentHeight;
                }
            } else {
                yPos = anchorRect.bottom;
                if (contentHeight > screenHeight - anchorRect.bottom) {
                    listView.getLayoutParams().height = screenHeight - anchorRect.bottom;
                }
            }

            int arrowId = onTop ? R.id.arrow_down : R.id.arrow_up;
            // The arrow position is relative to the popup's left edge, pointing at the anchor's
            // centre.
            int arrowPos = anchorRect.centerX() - xPos;

            positionArrow(arrowId, arrowPos);
            applyAnimation(screenWidth, anchorRect.centerX(), onTop);

            int gravity = BaseListFragment.this.getPopupGravity();
            window.showAtLocation(anchor, gravity, 0, yPos);
        }

        private void positionArrow(int arrowId, int arrowRequestedX) {
            View arrow = (arrowId == R.id.arrow_up ? arrowUp
                    : arrowDown);
            View hideArrow = (arrowId == R.id.arrow_up ? arrowDown
                    : arrowUp);

            if (arrowDown == null || arrowUp == null) return;

            // Get width of arrow
            int arrowWidth = arrowUp.getMeasuredWidth();

            // Set arrow visible
            if (arrowVisible) arrow.setVisibility(View.VISIBLE);
            else arrow.setVisibility(View.GONE);

            // Adjust margin
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
            param.leftMargin = arrowRequestedX - arrowWidth / 2;

            // Set hideArrow gone
            hideArrow.setVisibility(View.GONE);
        }

        private void applyAnimation(int navWidth, int anchorX, boolean onTop) {
            switch (arrowStyle) {
                case 1:
                    window.setAnimationStyle(onTop ? R.style.PopupAnimation_Up_Left : R.style.PopupAnimation_Down_Left);
                    break;

                case 2:
                    window.setAnimationStyle(onTop ? R.style.PopupAnimation_Up_Right : R.style.PopupAnimation_Down_Right);
                    break;

                case 3:
                    window.setAnimationStyle(onTop ? R.style.PopupAnimation_Up_Center : R.style.PopupAnimation_Down_Center);
                    break;

                case 4:
                    window.setAnimationStyle(onTop ? R.style.PopupAnimation_Up_Reflect : R.style.PopupAnimation_Down_Reflect);
                    break;

                case 5:
                    int offset = anchorX - arrowUp.getMeasuredWidth() / 2;
                    // Case 5 picks the animation by screen quarter. With navWidth 1080 the quarter
                    // is 270: an offset up to 270 is left, below 810 is centre, and otherwise
                    // right.
                    if (offset <= navWidth / 4) {
                        window.setAnimationStyle(onTop ? R.style.PopupAnimation_Up_Left : R.style.PopupAnimation_Down_Left);
                    } else if (offset > navWidth / 4 && offset < navWidth / 4 * 3) {
                        window.setAnimationStyle(onTop ? R.style.PopupAnimation_Up_Center : R.style.PopupAnimation_Down_Center);
                    } else {
                        window.setAnimationStyle(onTop ? R.style.PopupAnimation_Up_Right : R.style.PopupAnimation_Down_Right);
                    }
                    break;

                default:
                    break;
            }
        }

        private void resizeContainer() {
            int[] location = new int[2];
            // Get anchor view coordinates
            anchor.getLocationOnScreen(location);
            int y = location[1];
            int buttonHeight = anchor.getHeight();
            // The screen height comes from the configuration's dp value converted to pixels
            // through Dimens.
            int screenHeight = Dimens.dpToPx(context.getResources().getConfiguration().screenHeightDp, context);
            ViewGroup.LayoutParams params = popupContainer.getLayoutParams();
            // In the lower half, the height is 70% of the span from the top of the screen to the
            // anchor's bottom. Otherwise it is 90% of the space below. For example, screen 2000, y
            // 1200 and button 100 give (int) (1300 * 0.7) = 910.
            if (y > screenHeight / 2) {
                params.height = y + buttonHeight;
                params.height = (int) (params.height * 0.7);
            } else {
                params.height = screenHeight - (y + buttonHeight);
                params.height = (int) (params.height * 0.9);
            }
            popupContainer.setLayoutParams(params);
        }
    }

    /**
     * RecyclerView adapter for displaying the list items.
     * <p>
     * Inflates the given layout resource for each item.
     * Implements {@link Filterable} for search filtering.
     */
    private class ItemAdapter extends RecyclerView.Adapter implements Filterable {

        /**
         * Layout resource for each item view.
         */
        private int layoutRes;

        /**
         * Create a new item adapter with the given layout resource.
         *
         * @param layoutRes the layout resource ID for each item's views
         */
        public ItemAdapter(int layoutRes) {
            this.layoutRes = layoutRes;
            // Creating an adapter also points filteredItems at displayedItems. After a layout
            // switch, the current list, possibly already narrowed by a search, becomes the source
            // for later searches.
            filteredItems = displayedItems;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public BaseListFragment<T>.ItemViewHolder createItemHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(layoutRes, viewGroup, false);
            ItemViewHolder holder = new ItemViewHolder(v) {
                private ObLibraryImageView coverImage;
                private TextView titleView;
                private TextView subtitleView;
                private CheckBox checkBox;
                private View overlay;
                private ProgressBar downloadProgress;
                private int position;
                private ImageView iconView;
                private ImageButton menuButton;

                @Override
                public void bind(final int i) {
                    // Rows with null data are not rebound and keep whatever the recycled view
                    // showed before.
                    if (displayedItems.get(i).getData() != null) {
                        // The row's position is stored on the holder and every listener below
                        // reads it at event time. If displayedItems has been replaced since
                        // binding, such as by a search or a sort, the same index then refers to
                        // the new list.
                        position = i;

                        if (displayedItems.get(position).isLoading()) {
                            downloadProgress.setVisibility(View.VISIBLE);

                            // A progress of 0 shows an indeterminate bar. Otherwise max, secondary
                            // and primary progress are applied.
                            if (displayedItems.get(position).getProgress() == 0) {
                                downloadProgress.setIndeterminate(true);
                            } else {
                                downloadProgress.setIndeterminate(false);
                                downloadProgress.setMax(displayedItems.get(position).getMaxProgress());
                                downloadProgress.setSecondaryProgress(displayedItems.get(position).getSecondaryProgress());
                                downloadProgress.setProgress(displayedItems.get(position).getProgress());
                            }
                        } else {
                            downloadProgress.setVisibility(View.INVISIBLE);
                        }

                        int itemIcon = displayedItems.get(position).getIconResId();
                        int typeIcon = getBadgeIcon(displayedItems.get(position).getData());

                        if (displayedItems.get(i).isIconShown()) {
                            // The item's own icon takes priority over the type icon, and -1 means
                            // none for either.
                            if (itemIcon != -1) {
                                iconView.setImageResource(itemIcon);
                                iconView.setVisibility(View.VISIBLE);
                            } else if (typeIcon != -1) {
                                iconView.setImageResource(typeIcon);
                                iconView.setVisibility(View.VISIBLE);
                            } else {
                                iconView.setVisibility(View.GONE);
                            }
                        } else {
                            iconView.setVisibility(View.GONE);
                        }

                        titleView.setText(getSeriesOrMagazineName(displayedItems.get(position).getData()));

                        subtitleView.setText(getItemTitle(displayedItems.get(position).getData()));

                        // The bitmap is cleared first so a recycled row does not show the previous
                        // cover while the new one loads.
                        coverImage.setImageBitmap(null);

                        com.bumptech.glide.BitmapRequestBuilder<String, Bitmap> requestCreator
                                = Glide
                                .with(BaseListFragment.this)
                                .load(getCoverUrl(displayedItems.get(position).getData()))
                                .asBitmap()
                                .centerCrop()
                                .animate(fadeListener)
                                .placeholder(R.drawable.placeholder_cover)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE);

                        coverImage.setPrimaryMark(isComplete(displayedItems.get(position).getData()));
                        coverImage.setSecondaryMark(isSample(displayedItems.get(position).getData()));

                        requestCreator.into(coverImage);

                        // In the selection modes, unselected rows get the overlay and selected
                        // rows do not. In SINGLE mode the overlay instead follows isDimmed.
                        if (selectionMode == SelectionMode.MULTIPLE
                                || selectionMode == SelectionMode.RESTORE) {
                            checkBox.setVisibility(View.VISIBLE);
                            menuButton.setVisibility(View.GONE);

                            if (selectedItems.contains(displayedItems.get(i))) {
                                checkBox.setChecked(true);
                                overlay.setVisibility(View.GONE);
                            } else {
                                checkBox.setChecked(false);
                                overlay.setVisibility(View.VISIBLE);
                            }
                        } else {
                            checkBox.setVisibility(View.GONE);
                            if (isDimmed(displayedItems.get(position).getData())) {
                                overlay.setVisibility(View.VISIBLE);
                                iconView.setAlpha(0.5f);
                            } else {
                                overlay.setVisibility(View.GONE);
                                iconView.setAlpha(1f);
                            }
                            menuButton.setVisibility(View.VISIBLE);
                        }

                        // Click listener
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (clickEnabled) {
                                    if (selectionMode == SelectionMode.SINGLE) {
                                        // Groups open only from the root level. At depth 2 or
                                        // more, a group item is treated like any other item.
                                        if (canShowInTab(displayedItems.get(position).getData()) && dataStack.size() <= 1) {
                                            // The clicked adapter position is pushed rather than a
                                            // layout-manager value. popDataStack's restore then
                                            // pops it to return near the opened group.
                                            pushScrollPosition(position);
                                            pendingGroup = getSeriesItems(displayedItems.get(position).getData());
                                            BaseListFragment.this.pushItems(pendingGroup);
                                        } else {
                                            onItemClicked(v,
                                                    position, displayedItems.get(position));
                                        }
                                    } else {
                                        if (canShowInTab(displayedItems.get(position).getData()) && dataStack.size() <= 1) {
                                            pendingGroup = getSeriesItems(displayedItems.get(position).getData());
                                            BaseListFragment.this.pushItems(pendingGroup);
                                        } else {
                                            // setChecked also fires the checkbox listener set
                                            // below, which makes the same selection update. The
                                            // contains check keeps the item from being added
                                            // twice. The RESTORE count text is only refreshed by
                                            // that listener.
                                            checkBox.setChecked(!checkBox
                                                    .isChecked());
                                            if (checkBox.isChecked()) {
                                                if (!selectedItems.contains(displayedItems.get(position))) {
                                                    selectedItems.remove(displayedItems.get(position));
                                                    selectedItems.add(displayedItems.get(position));
                                                }
                                                overlay.setVisibility(View.GONE);
                                            } else {
                                                selectedItems.remove(displayedItems.get(position));
                                                overlay.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            }
                        });

                        // Hide menu button for group items at the root level
                        if (canShowInTab(displayedItems.get(position).getData()) && dataStack.size() <= 1) {
                            // Root-level groups have no item menu, because clicking them opens the
                            // group.
                            menuButton.setVisibility(View.GONE);
                        } else {
                            menuButton.setVisibility(View.VISIBLE);
                            if (selectionMode == SelectionMode.MULTIPLE
                                    || selectionMode == SelectionMode.RESTORE) {
                                menuButton.setOnClickListener(null);
                            } else {
                                // Popup menu click listener
                                menuButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final ListItem<T> item = displayedItems.get(position);
                                        ItemActionMenu popup = new ItemActionMenu(
                                                getActivity(),
                                                v,
                                                item
                                        );
                                        popup.show(new ItemActionMenu.OnActionListener() {
                                            @Override
                                            public void onOpen() {
                                                // "Open" reuses the row's click handler, so it
                                                // follows the same group and selection rules.
                                                itemView.performClick();
                                            }

                                            @Override
                                            public void onDetail() {
                                                onItemAction(position, displayedItems.get(position));
                                            }

                                            @Override
                                            public void onDelete() {
                                                onItemRemoved(displayedItems.get(position));
                                            }

                                            @Override
                                            public void onEdit() {
                                                startDownload(position, displayedItems.get(position));
                                            }
                                        });
                                    }
                                });
                            }
                        }

                        checkBox.setOnCheckedChangeListener(
                                new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(
                                            CompoundButton buttonView,
                                            boolean isChecked) {
                                        // Handle selection
                                        if (!displayedItems.isEmpty()) {
                                            if (isChecked) {
                                                // Checking a root-level group opens it instead of
                                                // selecting it, and return skips the count update.
                                                if (canShowInTab(displayedItems.get(position).getData()) && dataStack.size() <= 1) {
                                                    pendingGroup = getSeriesItems(displayedItems.get(position).getData());
                                                    BaseListFragment.this.pushItems(pendingGroup);
                                                    return;
                                                } else {
                                                    overlay.setVisibility(View.GONE);
                                                    if (!selectedItems.contains(displayedItems.get(position))) {
                                                        selectedItems.remove(displayedItems.get(position));
                                                        selectedItems.add(displayedItems.get(position));
                                                    }
                                                }
                                            } else {
                                                selectedItems.remove(displayedItems.get(position));
                                                overlay.setVisibility(View.VISIBLE);
                                            }
                                            // The count label exists in every mode but is updated
                                            // only in RESTORE.
                                            if (countText != null && selectionMode == SelectionMode.RESTORE) {
                                                countText.setText(selectedItems.size() + " " + BaseListFragment.this.getString(R.string.restore));
                                            }
                                        }
                                    }
                                });

                        // Long click toggles the selection mode
                        itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // A result of SINGLE means MULTIPLE was just left.
                                // setSelectionMode has already rebound everything, and these view
                                // changes just update this row immediately.
                                if (toggleSelectionMode() == SelectionMode.SINGLE) {
                                    checkBox.setVisibility(View.GONE);
                                    menuButton.setVisibility(View.VISIBLE);
                                    clearSelection();
                                } else {
                                    if (canShowInTab(displayedItems.get(position).getData()) && dataStack.size() <= 1) {
                                        pendingGroup = getSeriesItems(displayedItems.get(position).getData());
                                        BaseListFragment.this.pushItems(pendingGroup);
                                    } else {
                                        checkBox.setVisibility(View.VISIBLE);
                                        overlay.setVisibility(View.VISIBLE);
                                        menuButton.setVisibility(View.GONE);
                                    }
                                }
                                return true;
                            }
                        });
                    }
                }

                @Override
                public void bindViews(View itemView) {
                    titleView = (TextView) itemView.findViewById(R.id.item_title);
                    coverImage = (ObLibraryImageView) itemView.findViewById(R.id.item_cover);
                    subtitleView = (TextView) itemView.findViewById(R.id.item_subtitle);
                    checkBox = (CheckBox) itemView.findViewById(R.id.item_checkbox);
                    downloadProgress = (ProgressBar) itemView.findViewById(R.id.item_progress);
                    overlay = itemView.findViewById(R.id.item_overlay);
                    iconView = (ImageView) itemView.findViewById(R.id.item_icon);
                    menuButton = (ImageButton) itemView.findViewById(R.id.item_menu);
                }
            };
            holder.bindViews(v);
            return holder;
        }

        public void bindItem(BaseListFragment<T>.ItemViewHolder mViewHolder, int i) {
            mViewHolder.bind(i);
        }

        @Override
        public int getItemCount() {
            return displayedItems.size();
        }

        /**
         * Returns a filter that keeps the items whose title contains the search text.
         * <p>
         * Each search filters from {@link #filteredItems}.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults result = new FilterResults();
                    List<ListItem<T>> temp = new ArrayList<>();

                    if (displayedItems == null) filteredItems = displayedItems;

                    // Results are always drawn from filteredItems, the category-filtered level.
                    // They do not come from the previous search result, so each keystroke searches
                    // the full level again.
                    if (constraint != null) {
                        if (filteredItems != null && filteredItems.size() > 0) {
                            for (ListItem<T> item : filteredItems) {
                                // The match is case-insensitive and uses contains on the title. An
                                // empty constraint matches every title, so clearing the search
                                // brings back all of filteredItems.
                                if (getSeriesOrMagazineName(item.getData()).toLowerCase().contains(constraint.toString().toLowerCase()))
                                    temp.add(item);
                            }
                        }

                        result.values = temp;
                    }
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // getItemCount follows this list, so the row count changes to the search
                    // result size.
                    displayedItems = (List<ListItem<T>>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * ViewHolder for list items.
     */
    private abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        private View itemRoot;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
        }

        public abstract void bindViews(View view);

        public abstract void bind(int position);
    }

    /**
     * Possible actions for the category edit dialog.
     */
    public enum EditAction {
        /**
         * Add a new category.
         */
        ADD,
        /**
         * Rename an existing category.
         */
        RENAME,
        /**
         * Delete a category.
         */
        DELETE
    }

    /**
     * Possible selection modes for the list fragment.
     */
    public enum SelectionMode {
        /**
         * Single item selection — clicking an item opens it.
         */
        SINGLE,
        /**
         * Multiple item selection — items accumulate in a set.
         */
        MULTIPLE,
        /**
         * Restore mode — multiple selection with search and a restore confirmation.
         */
        RESTORE
    }
}
