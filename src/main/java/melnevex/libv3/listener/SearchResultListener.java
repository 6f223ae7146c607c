package melnevex.libv3.listener;

import melnevex.lib.ookbeeme.service.model.AudioBook;
import melnevex.libv3.listeners.ItemClickListener;

/**
 * Result count and the picked item of a search result list.
 */
public interface SearchResultListener extends ItemClickListener {
    void onItemSelected(String key, AudioBook book);
}
