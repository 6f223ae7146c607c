/*
 * Feeds an ExpandableListView from a list of group titles and a map from each title to its items.
 * The caller owns both, and the adapter reads them afresh on every call. Group rows show the title
 * with its item count; child rows reuse DownloadItemView and flag the item that DownloadManager
 * reports as current.
 */
package melnevex.lib.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import melnevex.lib.DownloadItem;
import melnevex.lib.DownloadManager;
import melnevex.lib.R;
import melnevex.lib.ui.download.DownloadItemView;

/** The download queue as titled groups of items, each item shown by a DownloadItemView. */
public class DownloadQueueAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final List<String> groupTitles;
    private final HashMap<String, List<DownloadItem>> children;

    public DownloadQueueAdapter(Activity activity, List<String> groupTitles, HashMap<String, List<DownloadItem>> children) {
        this.activity = activity;
        this.groupTitles = groupTitles;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every title must have a map entry; a title without one throws a NullPointerException
        // here and in getChild.
        return children.get(groupTitles.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    @Override
    public DownloadItem getChild(int groupPosition, int childPosition) {
        return children.get(groupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are positions, so they aren't stable: an item that moves gets a new id.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses the row view when one is given; otherwise it inflates download_group_item without
        // attaching it, leaving that to the list.
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.download_group_item, parent, false);
        ((TextView) view.findViewById(R.id.group_title_text)).setText(getGroup(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled view that isn't a DownloadItemView is replaced with a new one.
        DownloadItemView view = convertView instanceof DownloadItemView ? (DownloadItemView) convertView : new DownloadItemView(activity);
        DownloadItem item = getChild(groupPosition, childPosition);
        // Compared by identity, so only the very object DownloadManager holds as current is
        // flagged, not an equal copy.
        view.bindItem(item, item == DownloadManager.getInstance().getCurrentItem());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // With no selectable children, the list reports no child clicks.
        return false;
    }
}
