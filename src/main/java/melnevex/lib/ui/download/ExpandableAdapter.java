/*
 * Defines the contract for a two-level list: group and child counts, lookup by position, and a
 * moveChild hook used when a child is dragged. Group and child items share BaseItem's title,
 * expanded flag and attached DownloadItem.
 */
package melnevex.lib.ui.download;

import melnevex.lib.DownloadItem;

public abstract class ExpandableAdapter
{

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract ChildItem getChild(int groupPosition, int childPosition);

    public abstract void moveChild(int groupPosition, int childPosition, int toGroupPosition, int toChildPosition);

    public abstract GroupItem getGroup(int groupPosition);

    public abstract static class GroupItem extends BaseItem
    {

        public abstract long getId();

    }

    public abstract static class ChildItem extends BaseItem
    {

        public abstract long getId();

    }

    public static abstract class BaseItem
    {

        public abstract String getTitle();

        public abstract boolean isExpanded();

        /**
         * A group item may return null here, as DownloadGroup does.
         */
        public abstract DownloadItem getDownloadInfo();

    }
}
