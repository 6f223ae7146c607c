/*
 * Runs one process-wide download queue, one item at a time. queue holds pending items in run
 * order, and currentItem is the one started. allItems lists known items, including paused ones,
 * and itemsByIssue indexes entries by issue code so each issue has one entry. Items report
 * completion to internalCallback, which posts queueRunnable on the Handler unless the current item
 * is marked. The runnable drops the finished item and starts the next. Each queue change notifies
 * QueueListeners and posts a count event to the EventBus.
 */
package melnevex.lib;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.core.AppEvent;
import melnevex.lib.core.EventBus;

public class DownloadManager {
    private static DownloadManager instance = new DownloadManager();
    /**
     * new Handler() binds to the Looper of the thread that loads this class, so queueRunnable runs
     * on that thread. That thread must have a Looper, or construction throws.
     */
    private Handler handler = new Handler();
    private CompletionCallback externalCallback;
    private List<QueueListener> queueListeners = new ArrayList<QueueListener>();
    /**
     * Installed as the completion listener on every item entering the queue. Posting, instead of
     * advancing inline, lets the finishing item return before the next one starts.
     */
    private CompletionCallback internalCallback = new CompletionCallback() {
        public void onComplete() {
            if (externalCallback != null)
                externalCallback.onComplete();
            if (currentItem == null || !currentItem.getMarked()) {
                postQueueRunnable();
            }
        }
    };
    /**
     * An empty queue resets to Idle. With no current item it only starts the head. Otherwise it
     * first removes the finished current item, which also stops and clears currentItem, and then
     * starts the next head.
     */
    private Runnable queueRunnable = new Runnable() {
        public void run() {
            if (queue.isEmpty()) {
                currentItem = null;
                queueState = QueueState.Idle;
            } else if (currentItem == null) {
                startNextDownload();
            } else {
                // When the finished item was the head, removeItem already starts the new head. The
                // next call then does nothing, because currentItem is set.
                removeItem(currentItem);
                startNextDownload();
            }
        }
    };
    private QueueState queueState = QueueState.Idle;
    private List<DownloadItem> queue = new ArrayList<DownloadItem>();
    private DownloadItem currentItem;
    public List<DownloadItem> allItems = new ArrayList<DownloadItem>();
    /**
     * Keyed by issue code. It is the source of truth for containsItem, so an issue queued twice
     * under different instances still has one entry.
     */
    private Map<String, DownloadItem> itemsByIssue = new HashMap<String, DownloadItem>();

    public void addQueueListener(QueueListener listener) {
        // A listener already registered throws instead of being added twice. Remove it before
        // adding it again.
        if (queueListeners.contains(listener)) {
            throw new IllegalStateException(
                    "you will call remove queueListener before add this instance listener");
        }
        queueListeners.add(listener);
    }

    public void removeQueueListener(QueueListener listener) {
        queueListeners.remove(listener);
    }

    public void triggerQueue() {
        postQueueRunnable();
    }

    /**
     * Acts only when nothing is running. It takes the head without removing it, so the item stays
     * in queue until queueRunnable or removeItem drops it. It ignores queueState, so enqueue and
     * removeItem also start downloads while the state is Idle.
     */
    private void startNextDownload() {
        if (currentItem == null) {
            if (queue.isEmpty()) {
                queueState = QueueState.Idle;
            } else {
                currentItem = queue.get(0);
                if (currentItem.isCancelled()){
                    // The alternate replaces currentItem but not the queue head. Later lookups
                    // still find it because matching is by issue code.
                    currentItem  = currentItem.resolveAlternate();
                    currentItem.setCompletionListener(internalCallback);
                 }
                currentItem.start();
                notifyQueueListeners();
            }
        }
    }

    /**
     * @return the instance
     */
    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * @return the currentItem
     */
    public DownloadItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the queue
     */
    public List<DownloadItem> getQueue() {
        return queue;
    }

    public List<DownloadItem> getAllItems() {
        return allItems;
    }

    /**
     * start Downloading
     */
    public void startDownloading() {
        // The guard stops a second call from restarting a download that is already running.
        if (queueState != QueueState.Downloading) {
            queueState = QueueState.Downloading;
            startNextDownload();
        }
    }

    private void postQueueRunnable() {
        handler.post(queueRunnable);
    }

    public void enqueue(DownloadItem item, boolean atfront) {
        if (currentItem != null && currentItem.isSameIssue(item)) {
            // When both are marked, the running item is dropped and insertItem moves the indexed
            // entry out of queue to the end of allItems.
            if (currentItem.getMarked() && item.getMarked()) {
                currentItem.stop();
                currentItem = null;
                insertItem(item, true);
            } else if (!currentItem.getMarked() && item.getMarked()) {
                currentItem.stop();
                currentItem.setMarked(item.getMarked());
            }
        }

        item.setCompletionListener(internalCallback);
        // Any item still running is unmarked and stopped here, whatever its issue, so every
        // enqueue interrupts the current download. The head restarts later through
        // startNextDownload.
        if (currentItem != null) {
            currentItem.setMarked(false);
            currentItem.stop();
            currentItem = null;
        }

        // Example: enqueue(x, false) for an issue already queued removes the old entry and appends
        // x, sending it to the back. With atfront, x replaces the old entry at index 0, is marked,
        // and starts.
        if (containsItem(item)) {
            if (atfront) {
                moveToFront(item);
                startNextDownload();
                return;
            } else {
                removeItem(item);
            }

        }

        addToQueue(item, atfront);
    }

    /**
     * The item stays in queue, so a later startDownloading restarts the same head from the
     * beginning.
     */
    public void stopCurrent() {
        if (currentItem != null) {
            currentItem.setMarked(false);
            currentItem.stop();
        }
        currentItem = null;
        queueState = QueueState.Idle;
    }

    /**
     * 
     * @param item
     * @param atfront
     * @return true if the item was added or moved to the end of the list
     */
    public boolean insertItem(DownloadItem item, boolean atfront) {
        boolean result = false;

        if (itemsByIssue.containsKey(item.getIssue().getIssueCode())) {
            if (atfront) {
                DownloadItem queuedItem = itemsByIssue.get(item.getIssue().getIssueCode());
                // Safe when nothing is running, because isSameIssue(null) returns false.
                if (queuedItem.isSameIssue(currentItem)) {
                    currentItem.stop();
                    currentItem = null;
                }
                queuedItem.setMarked(false);
                queue.remove(queuedItem);
                allItems.remove(queuedItem);

                // if item atfront add item again for position at the end of list
                allItems.add(queuedItem);

                startNextDownload();
                notifyQueueListeners();
                result = true;
            }
        } else {
            item.setCompletionListener(internalCallback);
            itemsByIssue.put(item.getIssue().getIssueCode(), item);
            allItems.add(item);
            notifyQueueListeners();
            result = true;
        }

        return result;
    }

    private boolean containsItem(DownloadItem item) {
        return itemsByIssue.containsKey(item.getIssue().getIssueCode());
    }

    /**
     * This does not check for duplicates. enqueue removes any existing entry for the issue before
     * calling it.
     */
    private void addToQueue(DownloadItem item, boolean atfront) {
        if (atfront) {
            queue.add(0, item);

        } else {
            queue.add(item);
        }

        startNextDownload();

        itemsByIssue.put(item.getIssue().getIssueCode(), item);
        notifyQueueListeners();
    }

    /**
     * The argument takes over the issue's index entry and slot 0. Marking it means its completion
     * will not advance the queue automatically.
     */
    private void moveToFront(DownloadItem item) {
        if (currentItem != null) {
            currentItem.stop();
            currentItem = null;
        }
        // Returns null for an unknown issue; callers reach this only after containsItem is true.
        DownloadItem queuedEquivalent = itemsByIssue.remove(item.getIssue().getIssueCode());
        queue.remove(queuedEquivalent);

        allItems.remove(queuedEquivalent);

        item.setMarked(true);
        itemsByIssue.put(item.getIssue().getIssueCode(), item);
        queue.add(0, item);

        notifyQueueListeners();
    }

    /**
     * 
     * @param item
     */
    public void removeItem(DownloadItem item) {
        // Matching is by issue code, so any instance of the current issue stops and clears
        // currentItem, which may be the alternate resolved for a cancelled queued original.
        if (item.isSameIssue(currentItem)) {
            currentItem
                    .stop();
            currentItem = null;
        }

        // Lookup is by issue code, so passing a different instance of a queued issue removes the
        // queued instance.
        DownloadItem queuedItem = itemsByIssue.get(item.getIssue().getIssueCode());
        if (queuedItem != null) {
            // Only removing the head triggers a start. Removing a later item leaves the running
            // download alone.
            boolean isFirst = queue.indexOf(queuedItem) == 0;
            queue.remove(queuedItem);
            allItems.remove(queuedItem);

            itemsByIssue.remove(queuedItem.getIssue().getIssueCode());
            if (queue.isEmpty()) {
                queueState = QueueState.Idle;
                notifyQueueListeners();
            } else {
                if (isFirst) {
                    startNextDownload();
                }
                notifyQueueListeners();
            }

        }
    }

    private void notifyQueueListeners() {
        // Iterates over a copy, so a listener may add or remove listeners inside onQueueChanged.
        List<QueueListener> listeners = new ArrayList<QueueListener>(queueListeners);
        for (QueueListener listener : listeners) {
            listener.onQueueChanged();
        }
        // The count is queue size plus allItems size. For example, 3 queued and 5 in allItems post
        // 8, and an item held in both lists counts twice.
        EventBus.getInstance().post(new AppEvent(AppEvent.DOWNLOAD_COUNT_CHANGED, queue.size() + allItems.size()));
    }

    public void clearAll() {
        if (!queue.isEmpty()) {
            // The running item is currentItem, which may be the alternate resolved for a
            // cancelled head and not the head itself.
            DownloadItem item = currentItem != null ? currentItem : queue.get(0);
            item.stop();
            queue.clear();
        }

        itemsByIssue.clear();
        // Drops any pending advance, so a late queueRunnable cannot start something after the
        // clear.
        handler.removeCallbacks(queueRunnable);
        currentItem = null;
        queueState = QueueState.Idle;
        allItems.clear();
        notifyQueueListeners();
    }

    /**
     * Stops every queued item and moves each one out of queue into allItems, leaving an empty
     * queue in the Idle state. A resolved alternate running as currentItem is stopped inside
     * insertItem by its issue code.
     */
    public void pauseAll() {
        List<DownloadItem> queueTmp = new ArrayList<DownloadItem>();
        // Items are collected first because the queue is emptied before insertItem runs on
        // each, which would throw ConcurrentModificationException during iteration.
        for (DownloadItem item : queue) {
            item.stop();
            queueTmp.add(item);
        }
        // Drops a pending advance, which would otherwise remove or start items after the pause.
        handler.removeCallbacks(queueRunnable);
        // Emptied first, so the startNextDownload in each insertItem below finds nothing to start.
        queue.clear();

        for (DownloadItem item : queueTmp) {
            // With atfront, each item is kept in allItems and itemsByIssue.
            insertItem(item, true);
        }

        currentItem = null;
        queueState = QueueState.Idle;
        notifyQueueListeners();
    }

    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Fired after each queue change, on whichever thread made the change.
     */
    public interface QueueListener {
        public void onQueueChanged();
    }

    /**
     * Run by items when they finish; the manager's implementation decides whether the queue moves
     * on.
     */
    public interface CompletionCallback {
        public void onComplete();
    }

    /**
     * Downloading is set only by startDownloading. Completion, removal, clearing and pausing reset
     * it to Idle.
     */
    public enum QueueState {
        Downloading, Idle
    }
}
