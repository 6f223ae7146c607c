package melnevex.libv3.ui.base.shelf;

/**
 * Runs after MagazineSyncTask. It sets the empty view visible before the cache reload, and that
 * visibility makes later server loads skip the library pull until something hides it.
 */
class SyncCompleteCallback implements com.c.a.a_2.c_2<Boolean> {

    final MagazineSyncListener listener;

    SyncCompleteCallback(MagazineSyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void a(Boolean result) {
        listener.shelf.setLoadingVisible(false);
        listener.shelf.setEmptyVisible(true);
        listener.shelf.loadData(true);
    }
}
