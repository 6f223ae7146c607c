/*
 * Builds a new sorted list by insertion: each item goes in front of the first placed item that the
 * option ranks below it.
 */
package melnevex.lib.ui.list;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ui.list.item.ListItem;

/** Sorts list items by a FilterOption; items that rank equal keep their order. */
public class ItemFilter<T> {

    public List<ListItem<T>> apply(List<ListItem<T>> items, FilterOption<ListItem<T>> option) {
        List<ListItem<T>> sorted = new ArrayList<>();
        for (ListItem<T> item : items) {
            int i = 0;
            // An item moves past every placed item that beats or ties it. The input list is never
            // changed, and n items take up to n·(n−1)/2 comparisons.
            while (i < sorted.size() && option.choose(sorted.get(i), item) != item) {
                i++;
            }
            sorted.add(i, item);
        }
        return sorted;
    }
}
