/*
 * Builds a three-group expandable model of the DownloadManager singleton's lists and writes drag
 * moves back into them. reload puts the first queue entry in group 0, the rest of the queue in
 * group 1, and every item from getAllItems in group 2. It rebuilds each group and child object on
 * every call, with child ids counted from 0 within each group. moveChild first changes the groups
 * list and then calls moveDownload, which makes the same change in the manager's queue or item
 * list, shifting queue indexes while group 0 is occupied. The public groups list is cleared or
 * replaced on each reload, so positions held across a reload may no longer match.
 */
package melnevex.lib.ui.download;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import melnevex.lib.DownloadItem;
import melnevex.lib.DownloadManager;

public class DownloadExpandableAdapter extends ExpandableAdapter {


    private int selectedGroup = -1;
    private long lastId = -1;
    private int selectedChild = -1;

    /**
     * These lists are kept across reloads and cleared and refilled each time.
     */
    private List<DownloadItem> activeItems = new ArrayList<>();
    private List<DownloadItem> queuedItems = new ArrayList<>();
    private List<DownloadItem> pausedItems = new ArrayList<>();

    private final String[] groupTitles = {"Downloading", "Queueing", "Pause"};
    public List<Pair<GroupItem, List<ChildItem>>> groups;

    public DownloadExpandableAdapter() {
        // Loads at construction so group and child counts are valid before the first bind.
        reload();
    }

    public void reload() {
        activeItems.clear();
        queuedItems.clear();
        pausedItems.clear();

        // A queue of [A,B,C,D] gives activeItems [A] and queuedItems [B,C,D]. An empty queue
        // leaves both groups empty.
        int totalQueue = DownloadManager.getInstance().getQueue().size();
        if (totalQueue > 0) {
            activeItems.add(DownloadManager.getInstance().getQueue().get(0));
            if (totalQueue > 1)
                queuedItems.addAll(DownloadManager.getInstance().getQueue().subList(1, totalQueue));
        }
        pausedItems.addAll(DownloadManager.getInstance().getAllItems());

        // A non-empty list is cleared and reused; a null or already empty list is replaced by a
        // new LinkedList.
        if (groups != null && groups.size() > 0)
            groups.clear();
        else
            groups = new LinkedList<>();

        for (int i = 0; i < groupTitles.length; i++) {
            String title = groupTitles[i];
            // Group ids equal their index (0, 1, 2). Each reload makes a new group whose counter
            // starts at 0, so child ids restart at 0.
            DownloadGroup group = new DownloadGroup(i, title, 131074);
            List<ChildItem> children = new ArrayList<>();

            List<DownloadItem> list = null;
            // For i of 0, 1 and 2 a list is always chosen, so all three groups are added even when
            // their lists are empty.
            switch (i) {
                case 0:
                    list = activeItems;
                    break;
                case 1:
                    list = queuedItems;
                    break;
                case 2:
                    list = pausedItems;
                    break;
                default:
                    break;
            }

            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    DownloadItem download = list.get(j);
                    children.add(new DownloadChild(group.nextChildId(), download, 131074));
                }
            } else {
                break;
            }

            groups.add(new Pair<GroupItem, List<ChildItem>>(group, children));

        }

    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // No range check here, so a bad groupPosition throws from the list's own get.
        return groups.get(groupPosition).second.size();
    }

    @Override
    public GroupItem getGroup(int groupPosition) {
        if ((groupPosition < 0) || (groupPosition >= getGroupCount())) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        return groups.get(groupPosition).first;
    }

    @Override
    public ChildItem getChild(int groupPosition, int childPosition) {
        if ((groupPosition < 0) || (groupPosition >= getGroupCount())) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        final List<ChildItem> children = groups.get(groupPosition).second;

        if ((childPosition < 0) || (childPosition >= children.size())) {
            throw new IndexOutOfBoundsException("childPosition = " + childPosition);
        }

        return children.get(childPosition);
    }

    @Override
    public void moveChild(int fromGroup, int fromChild, int toGroup, int toChild) {
        // Dropping an item where it started returns before the manager's lists are touched.
        if ((fromGroup == toGroup) && (fromChild == toChild)) {
            return;
        }

        Pair<GroupItem, List<ChildItem>> groupFrom = groups.get(fromGroup);
        Pair<GroupItem, List<ChildItem>> groupTo = groups.get(toGroup);

        // The item is removed before it is inserted, so toChild indexes the target list after
        // removal. In a group [a,b,c], moving 0 to 2 gives [b,c] and then [b,c,a].
        ChildItem item = groupFrom.second.remove(fromChild);

        if (toGroup != fromGroup) {
            // Takes the next id from the target group's counter so it cannot clash with ids
            // already there. If group 2 holds ids 0 and 1, the moved child gets 2.
            DownloadGroup downloadToGroup = (DownloadGroup) groupTo.first;
            // assign a new ID
            ((DownloadChild) item).setId(downloadToGroup.nextChildId());
        }

        groupTo.second.add(toChild, item);

        // Runs after the groups change because moveDownload reads group 0's size after the move to
        // choose queue offsets.
        moveDownload(fromGroup, fromChild, toGroup, toChild);

    }

    // Mirrors a move in the groups onto the manager's lists; queue positions are
    // shifted by one while group 0 holds the current download.
    private void moveDownload(int fromGroup, int fromChild, int toGroup, int toChild) {
        DownloadItem download;
        if (fromGroup == toGroup) {
            if (fromGroup == 1) {
                // An empty group 0 means child k is queue entry k. Otherwise child k is entry k+1.
                // For queue [A,B,C] with group 1 [B,C], moving child 0 to 1 takes B from index 1
                // and adds it at 2, giving [A,C,B].
                if (groups.get(0).second.size() == 0) {
                    download = DownloadManager.getInstance().getQueue().remove(fromChild);
                    DownloadManager.getInstance().getQueue().add(toChild, download);
                } else {
                    download = DownloadManager.getInstance().getQueue().remove(fromChild + 1);
                    DownloadManager.getInstance().getQueue().add(toChild + 1, download);
                }
            } else if (fromGroup == 2) {
                download = DownloadManager.getInstance().getAllItems().remove(fromChild);
                DownloadManager.getInstance().getAllItems().add(toChild, download);
            }
        } else {
            // No combination handles moves within group 0, so those leave the manager's lists
            // unchanged.
            if (toGroup == 2 && fromGroup == 1) {
                if (groups.get(0).second.size() == 0) {
                    download = DownloadManager.getInstance().getQueue().get(fromChild);
                    DownloadManager.getInstance().getQueue().remove(fromChild);
                } else {
                    download = DownloadManager.getInstance().getQueue().get(fromChild + 1);
                    DownloadManager.getInstance().getQueue().remove(fromChild + 1);
                }
                DownloadManager.getInstance().getAllItems().add(toChild, download);
            } else if (toGroup == 2 && fromGroup == 0) {
                // Assumes group 0's only item is the queue head, which is where reload put it.
                download = DownloadManager.getInstance().getQueue().remove(0);
                DownloadManager.getInstance().getAllItems().add(toChild, download);
            } else if (toGroup == 1 && fromGroup == 2) {
                download = DownloadManager.getInstance().getAllItems().remove(fromChild);
                if (groups.get(0).second.size() == 0)
                    DownloadManager.getInstance().getQueue().add(toChild, download);
                else
                    DownloadManager.getInstance().getQueue().add(toChild + 1, download);
            } else if (toGroup == 1 && fromGroup == 0) {
                // Group 0 is empty after this move, so the child index is the queue index. For
                // queue [A,B,C], moving A to group-1 position 1 gives [B,A,C], matching the new
                // group 1.
                download = DownloadManager.getInstance().getQueue().get(0);
                DownloadManager.getInstance().getQueue().remove(0);
                DownloadManager.getInstance().getQueue().add(toChild, download);
            } else if (toGroup == 0 && fromGroup == 2) {
                download = DownloadManager.getInstance().getAllItems().get(fromChild);
                DownloadManager.getInstance().getAllItems().remove(fromChild);
                // The item always goes to the queue head whatever toChild is, since group 0 maps
                // only to queue position 0.
                DownloadManager.getInstance().getQueue().add(0, download);
            } else if (toGroup == 0 && fromGroup == 1) {
                // Group 0 is counted after the move, so a size above 1 means it already held an
                // item before this one arrived; otherwise child k was queue entry k.
                if (groups.get(0).second.size() > 1) {
                    download = DownloadManager.getInstance().getQueue().get(fromChild + 1);
                    DownloadManager.getInstance().getQueue().remove(fromChild + 1);
                    DownloadManager.getInstance().getQueue().add(0, download);
                } else {
                    download = DownloadManager.getInstance().getQueue().remove(fromChild);
                    DownloadManager.getInstance().getQueue().add(0, download);
                }
            }

        }
    }

    /**
     * Wraps one DownloadItem. Its title is always empty, and its id can be changed so a move can
     * give it one from the new group's counter.
     */
    public static final class DownloadChild extends ChildItem {
        private final DownloadItem download;
        private long id;
        private final int type;
        private boolean expanded;

        DownloadChild(long id, DownloadItem download, int type) {
            this.id = id;
            this.download = download;
            this.type = type;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public DownloadItem getDownloadInfo() {
            return download;
        }

        public void setId(long id) {
            this.id = id;
        }

    }

    /**
     * A header for one of the three sections. It carries no DownloadItem, and its counter supplies
     * ids to the children built or moved into it.
     */
    public static final class DownloadGroup extends GroupItem {
        private final long id;
        private final String title;
        private final int type;
        private long counter;
        private boolean expanded;

        DownloadGroup(long id, String title, int type) {
            this.id = id;
            this.title = title;
            this.type = type;
            counter = 0;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public DownloadItem getDownloadInfo() {
            return null;
        }

        public long nextChildId() {
            // Post-increment returns the current value, so ids go 0, 1, 2 and so on.
            return counter++;
        }

    }

}
