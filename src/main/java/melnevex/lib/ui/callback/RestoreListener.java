/*
 * Callback with two outcomes: the restore ran, or it was skipped.
 */
package melnevex.lib.ui.callback;

public interface RestoreListener {
    void onRestored();

    void onSkipped();
}
