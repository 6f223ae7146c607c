/*
 * Collapses a library list so that only the first groupable item per magazine code, or per book
 * series code when both items are books, is kept. Non-groupable items pass through in order.
 */
package melnevex.lib;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

public class LibraryUtils {
    public static List<UserLibraryInfo> collapseGroupedItems(List<UserLibraryInfo> originals) {
        List<UserLibraryInfo> groupedItems = new ArrayList<UserLibraryInfo>();

        for (UserLibraryInfo item : originals) {
            if (!item.canHaveGroup())
                groupedItems.add(item);
            else {
                boolean isCollapsed = false;
                // Only items already kept are compared, so the first occurrence wins. For example,
                // two issues with magazine code M keep the earlier one. A book and a non-book are
                // compared by magazine code, because bothBooks is false.
                for (UserLibraryInfo kept : groupedItems) {
                    boolean bothBooks = kept.isBookType() && item.isBookType();
                    boolean bothGroupable = kept.canHaveGroup() && item.canHaveGroup();

                    if (!bothBooks && bothGroupable && kept.getMagazineCode().equals(item.getMagazineCode())) {
                        isCollapsed = true;
                        break;
                    }
                    if (bothBooks && bothGroupable && kept.getBookSeriesCode().equals(item.getBookSeriesCode())) {
                        isCollapsed = true;
                        break;
                    }
                }
                if (!isCollapsed) {
                    groupedItems.add(item);
                }
            }
        }
        return groupedItems;
    }
}
