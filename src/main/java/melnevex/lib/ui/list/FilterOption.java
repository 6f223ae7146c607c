/*
 * Defines a ranking rule for list items, with a title that also serves as its name and its label.
 */
package melnevex.lib.ui.list;

/** A sort option of a list: choose returns the item that ranks first, or null when both rank equal. */
public abstract class FilterOption<E> {

    public abstract String getTitle();

    public abstract E choose(E first, E second);

    public String getName() {
        return getTitle();
    }

    public String getLabel() {
        return getTitle();
    }
}
