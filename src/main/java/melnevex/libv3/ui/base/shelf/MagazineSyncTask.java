/*
 * Background step of a library pull: converts each server entry into a library row and stores
 * audio progress. It then writes all kept rows to the database in one call and applies the read
 * marks kept in preferences.
 */
package melnevex.libv3.ui.base.shelf;

import com.arasthel.asyncjob.AsyncJob;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.PrefsUtils;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.libv3.ui.base.FragmentTabs;

class MagazineSyncTask implements AsyncJob.AsyncAction {

    final MagazineSyncListener listener;
    final GetMagazineLibraryCore core;

    MagazineSyncTask(MagazineSyncListener listener, GetMagazineLibraryCore core) {
        this.listener = listener;
        this.core = core;
    }

    @Override
    public Object doAsync() {
        return syncItems();
    }

    public Boolean syncItems() {
        List<GetMagazineLibraryInfo> magazineInfos = core.getData().getList();
        List<String> magazineCodeList = new ArrayList<String>();

        for (GetMagazineLibraryInfo info : magazineInfos) {
            UserLibraryInfo userLibraryInfo = new UserLibraryInfo(info);

            if (userLibraryInfo.getItemType().equalsIgnoreCase("Audio")) {
                // Audio entries need a per-user audio record. When none is found or created, the
                // entry is dropped and never reaches the database write or the read marking.
                ObAudioUserData userData = ObAudioUserData.findOrCreate(ServiceManager.getInstance().getSession().getAccount().getUserInfo().getUserKey(), userLibraryInfo.getAudioRetrieveLibraryInfo(), listener.shelf.getActivity());

                if (userData == null) {
                    continue;
                }

                userLibraryInfo.setRecentReadDate(userData.getRecentReadDate());
                userData.save(listener.shelf.getActivity());
            }
            else if (userLibraryInfo.getItemType().equalsIgnoreCase("WriterBook")) {
                // Writer entries have their existing local row deleted, but are still added to the
                // list written below.
                userLibraryInfo.deleteFromDatabase(FragmentTabs.instance, ServiceManager.getInstance().getSession().getAccount().getDatabaseName());
            }
            listener.issues.add(userLibraryInfo);
            magazineCodeList.add(info.getCode());
        }

        OrmUserLibraryDatabaseManager.getInstance(listener.shelf.getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName())
                .updateUserLibraryInfosFromServer(listener.issues);
        listener.shelf.markReadFromPreferences(magazineCodeList, PrefsUtils.getPrefs(listener.shelf.getActivity(), ServiceManager.getInstance().getSession().getAccount().getDatabaseName()));

        return true;
    }
}
