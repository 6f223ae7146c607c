/*
 * One Observable for the whole process that hands each posted AppEvent to every registered
 * observer.
 */
package melnevex.lib.core;

import java.util.Observable;

/** The app-wide event bus: observers get every AppEvent posted, as update(bus, event). */
public class EventBus extends Observable {
    private static final EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    public void post(AppEvent event) {
        // Observable.notifyObservers does nothing unless setChanged() was called first; observers
        // run on the posting thread before post returns.
        setChanged();
        notifyObservers(event);
    }
}
