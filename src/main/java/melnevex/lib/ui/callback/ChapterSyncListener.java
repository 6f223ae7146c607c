/*
 * Callback with one method for updated chapters and one for unchanged ones.
 */
package melnevex.lib.ui.callback;

public interface ChapterSyncListener {
    void onChaptersUpdated();

    void onChaptersUnchanged();
}
