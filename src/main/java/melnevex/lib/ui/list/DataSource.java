/*
 * Callback contract through which a generic list fragment gets everything specific to element type
 * T: per-item display data, shelf and filter lists, menu actions, and handlers for clicks,
 * removals, downloads and shelf edits.
 */
package melnevex.lib.ui.list;

import android.view.View;

import java.util.List;

import melnevex.lib.ui.list.item.ListItem;

/**
 * What a BaseListFragment asks its subclass for: the rows' texts and marks, the filters (shelves),
 * the groups, and the reactions to clicks, actions and edits.
 */
public interface DataSource<T> {

    List<String> getShelfNames();

    List<String> getCustomShelfNames();

    boolean isGroupingEnabled();

    boolean isShelfTabEnabled();

    boolean isDownloadable(T item);

    /**
     * Called with an item and the current filter string. True means the item belongs under that
     * filter.
     */
    boolean matchesFilter(T item, String filter);

    String getSeriesOrMagazineName(T item);

    String getItemTitle(T item);

    String getCoverUrl(T item);

    boolean isComplete(T item);

    boolean isSample(T item);

    int getBadgeIcon(T item);

    boolean canShowInTab(T item);

    List<T> getSeriesItems(T item);

    View createMenuView(String filter);

    List<String> getMenuActions();

    /**
     * The boolean lets the implementer report whether it handled the action for the given items.
     */
    boolean onActionSelected(String action, List<ListItem<T>> items);

    void onShelfEdited(BaseListFragment.EditAction action, String src, String dst);

    void onSortOptionSelected(FilterOption<ListItem<T>> option);

    void onItemClicked(View view, int position, ListItem<T> item);

    void onItemAction(int position, ListItem<T> item);

    void startDownload(int position, ListItem<T> item);

    void onItemRemoved(ListItem<T> item);

    int getRequestCode();
}
