/*
 * Maps the queue states to the fixed ints 0, 1 and 2, and getValue gives that number. Changing a
 * number would make values already stored read as another state.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

/** Where a library item stands in the saved download queue; the value is what the database stores. */
public enum DownloadQueueStatus {
    None(0), Queue(1), Pause(2);

    private final int value;

    DownloadQueueStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
