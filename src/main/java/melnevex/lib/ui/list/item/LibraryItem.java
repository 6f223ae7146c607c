/*
 * Pairs a data value of any type with one of a fixed set of item types, NONE among them. Both are
 * fixed when the item is built.
 */
package melnevex.lib.ui.list.item;

/** A library entry (a UserLibraryInfo) with its item type. */
public class LibraryItem<D> {

    public enum ItemType {
        BOOK, MAGAZINE, NEWSPAPER, AUDIO, WRITER, NONE
    }

    private final D data;
    private final ItemType type;

    public LibraryItem(D data, ItemType type) {
        this.data = data;
        this.type = type;
    }

    public D getData() {
        return data;
    }

    public ItemType getType() {
        return type;
    }
}
