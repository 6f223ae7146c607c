/*
 * Adapts UsageListener callbacks to the storage screen's names. onLoading becomes
 * onCalculationStarted, and onUsageLoaded passes the byte count on unchanged.
 */
package melnevex.lib.ui.listener;

import melnevex.lib.ui.callback.UsageListener;

/** The storage screen's UsageListener, under its own method names. */
public abstract class SizeCalculationListener implements UsageListener {
    public abstract void onSizeCalculated(long sizeInBytes);

    public abstract void onCalculationStarted();

    @Override
    public void onLoading() {
        onCalculationStarted();
    }

    @Override
    public void onUsageLoaded(long bytes) {
        onSizeCalculated(bytes);
    }
}
