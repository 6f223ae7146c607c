/*
 * Runs when a library pull job finishes: lowers the loading indicator, raises the empty flag and
 * redraws the shelf from the rows just written.
 */
package melnevex.libv3.ui.base.shelf;

import com.arasthel.asyncjob.AsyncJob;

class SyncCompleteCallback implements AsyncJob.AsyncResultAction<Boolean> {

    final MagazineSyncListener listener;

    SyncCompleteCallback(MagazineSyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(Boolean result) {
        listener.shelf.setLoadingVisible(false);
        listener.shelf.setEmptyVisible(true);
        listener.shelf.loadData(true);
    }
}
