/*
 * Adds picking an item, given as a key with its AudioBook, to the result-count callback it
 * extends.
 */
package melnevex.libv3.listener;

import melnevex.lib.ookbeeme.service.model.AudioBook;
import melnevex.libv3.listeners.ResultCountListener;

/**
 * Result count and the picked item of a search result list.
 */
public interface SearchResultListener extends ResultCountListener {
    void onItemSelected(String key, AudioBook book);
}
