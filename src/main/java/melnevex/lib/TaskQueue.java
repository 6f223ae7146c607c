/*
 * A single-slot runner for DownloadItems, held by one static instance. add stops whichever task is
 * current before starting the new one, so at most one task started here is active. cancelAll,
 * flush and notifyUpdates all just clear.
 */
package melnevex.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Runs the readers' opens, one at a time: a new task stops the one before it. Its handler runs the tasks' steps. */
public class TaskQueue {
    private static TaskQueue instance = new TaskQueue();
    private Handler handler;
    private DownloadItem currentTask;

    public static TaskQueue getInstance() {
        return instance;
    }

    /**
     * The context is not kept, only the handler. A null handler lets getHandler build a
     * main-looper handler later.
     */
    public void init(Context context, Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public DownloadItem getCurrentTask() {
        return currentTask;
    }

    /** Starts the task marked, so it opens its reader when it is done. */
    public void add(DownloadItem task) {
        clear();
        // The task becomes current before it starts, so a task that finishes inside start, such as
        // an already-downloaded PDF, stays current afterwards.
        currentTask = task;
        task.setMarked(true);
        task.start();
    }

    public void clear() {
        if (currentTask != null) {
            currentTask.stop();
            // A stopped task is dropped and is never resumed from here.
            currentTask = null;
        }
    }

    public void cancelAll() {
        clear();
    }

    public void flush() {
        clear();
    }

    public void notifyUpdates() {
        clear();
    }
}
