/*
 * Receives the server's full library answer for LibraryShelfFragment and hands it to a background
 * job that stores it. SyncCompleteCallback then redraws the shelf. On failure it falls back to the
 * cached rows, and the issues list is shared with the job, which fills it.
 */
package melnevex.libv3.ui.base.shelf;

import com.arasthel.asyncjob.AsyncJob;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryCore;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

class MagazineSyncListener implements RequestListener<GetMagazineLibraryCore> {

    final LibraryShelfFragment shelf;
    List<UserLibraryInfo> issues;

    MagazineSyncListener(LibraryShelfFragment shelf) {
        this.shelf = shelf;
        issues = new ArrayList<UserLibraryInfo>();
    }

    @Override
    public void onRequestSuccess(GetMagazineLibraryCore getMagazineLibraryCore) {
        onCoreLoaded(getMagazineLibraryCore);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        shelf.setEmptyVisible(false);
        shelf.setLoadingVisible(false);
        shelf.loadData(true);
        shelf.isFirstLoad = false;
    }

    public void onCoreLoaded(GetMagazineLibraryCore core) {
        // Any job still held in contentTasks is cancelled and replaced, and the list is cleared
        // before the new job appends to it.
        shelf.contentTasks.cancel();
        shelf.isFirstLoad = false;

        issues.clear();
        shelf.contentTasks = new AsyncJob.AsyncJobBuilder<Boolean>()
                    .doInBackground(new MagazineSyncTask(this, core))
                    .doWhenFinished(new SyncCompleteCallback(this))
                    .withExecutor(Executors.newSingleThreadExecutor())
                    .create();
        shelf.contentTasks.start();
    }
}
