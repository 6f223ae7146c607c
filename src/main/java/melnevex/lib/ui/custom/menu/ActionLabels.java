/*
 * Fixed English titles for action entries, kept as constants so that callers comparing titles
 * match exactly the same strings.
 */
package melnevex.lib.ui.custom.menu;

/**
 * Titles of the action menu entries that callers compare against.
 */
public class ActionLabels {
    public static final String LABEL_BUY = "Buy";
    public static final String LABEL_PURCHASE_AUDIO = "Purchase audio";
    public static final String LABEL_READ = "Read";
    public static final String LABEL_LISTEN = "Listen";
    public static final String LABEL_OPEN = "Open";
    public static final String LABEL_PREVIEW = "Preview";
}
