/*
 * Holds a fixed group name and a mutable list that callers fill directly through
 * getUserLibraryInfos; getIssuesCount is that list's current size.
 */
package melnevex.lib.v3.data.adapter.mylibrary;

import java.util.ArrayList;
import java.util.List;

/** The library rows of one group: a book series (by series name) or a magazine (by magazine code). */
public class UserLibraryGroupItemInfo {
    private final String groupName;
    /**
     * The list is returned as it is, so what callers add is exactly what getIssuesCount counts.
     */
    private final List<UserLibraryInfo> userLibraryInfos = new ArrayList<UserLibraryInfo>();

    public UserLibraryGroupItemInfo(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<UserLibraryInfo> getUserLibraryInfos() {
        return userLibraryInfos;
    }

    public int getIssuesCount() {
        return userLibraryInfos.size();
    }
}
