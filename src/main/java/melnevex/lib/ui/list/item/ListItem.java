/*
 * Wraps one data value that never changes with row state that a list view reads and changes:
 * whether an icon shows, whether the row is loading, two progress values and a status icon id.
 * getData, getEntry and getItem all return the same value.
 */
package melnevex.lib.ui.list.item;

/** A row of a list: the data and its row state (loading progress, status icon). */
public class ListItem<T> {

    private final T data;
    private boolean iconShown;
    private boolean loading;
    private int progress;
    private int secondaryProgress;
    /**
     * Holds -1 until setStatusIcon is called.
     */
    private int statusIcon = -1;

    public ListItem(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public T getEntry() {
        return data;
    }

    public T getItem() {
        return data;
    }

    public boolean isIconShown() {
        return iconShown;
    }

    public void setIconShown(boolean iconShown) {
        this.iconShown = iconShown;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Progress values are read against a fixed maximum of 100, so they act as percentages. The
     * setters don't clamp them.
     */
    public int getMaxProgress() {
        return 100;
    }

    public int getSecondaryProgress() {
        return secondaryProgress;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
    }

    /**
     * Returns whatever setStatusIcon last stored, or the initial -1.
     */
    public int getIconResId() {
        return statusIcon;
    }

    public void setStatusIcon(int statusIcon) {
        this.statusIcon = statusIcon;
    }
}
