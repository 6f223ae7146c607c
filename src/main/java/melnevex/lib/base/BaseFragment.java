/*
 * Gives every fragment and dialog fragment one base: a screen name taken from the class, analytics
 * through a new AppTracker, and a place on the app-wide EventBus. A subclass calls
 * registerObserver() to start getting update() calls, and onDestroy() always takes it off the bus
 * again. The loading and refresh hooks are empty, so a subclass overrides only the ones it needs.
 */
package melnevex.lib.base;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import melnevex.lib.core.AppTracker;
import melnevex.lib.core.EventBus;

import java.util.Observable;
import java.util.Observer;

/**
 * The base of the app's fragments and fragment dialogs. Subclasses name their screen, load their data and hear the
 * app's updates through update().
 */
public abstract class BaseFragment extends DialogFragment implements Observer {

    /**
     * Does nothing by default; a registered subclass overrides it, and each posted AppEvent
     * arrives as data.
     */
    @Override
    public void update(Observable observable, Object data) {
    }

    protected String getScreenName() {
        return getClass().getSimpleName();
    }

    protected String getPageKey() {
        return getScreenName();
    }

    /**
     * Builds a new AppTracker on every call from getActivity(), so the fragment must be attached,
     * because it needs the activity's application context.
     */
    public AppTracker getTracker() {
        return new AppTracker(getActivity());
    }

    protected void loadData() {
    }

    protected void refresh() {
    }

    protected void onRefresh() {
    }

    protected void onSetup() {
    }

    protected void onScreenStart() {
        getTracker().trackScreen(getScreenName());
    }

    /** Hears the app's events (update()) until destroyed. */
    protected void registerObserver() {
        EventBus.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /** Closes this screen: it leaves the activity's fragments. */
    protected void finishFragment(Activity activity) {
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
