/*
 * Runs LibrarySyncService against a BackendStandIn that SpiceTestSupport starts with a signed-in
 * session, then inspects what the service leaves behind. The sync helper starts the service, polls
 * until it has stopped itself, and returns the library database opened with the session's storage
 * key. That way assertions run only after the service has finished. Other tests check the
 * repeating alarm that starts the service and how synced magazines and newspapers are grouped for
 * auto-download. The backend is stopped after every test.
 */
package melnevex.libv3.service;

import static melnevex.lib.ookbeeme.service.SpiceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.libv3.utilities.UsageStorageManager;
import melnevex.standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class LibrarySyncServiceTest {
    private BackendStandIn backend;
    private Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        backend = SpiceTestSupport.startBackendAsAlice();
    }

    @After
    public void stop() {
        backend.stop();
    }

    private OrmUserLibraryDatabaseManager sync() throws Exception {
        final LibrarySyncService service = Robolectric.buildService(LibrarySyncService.class).create().startCommand(0, 1).get();
        // The service stopping itself is the completion signal; reading the database before then
        // could catch a sync still in progress.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return OrmUserLibraryDatabaseManager.getInstance(app, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey());
    }

    @Test
    public void savesTheBackEndsLibraryInTheLocalDatabase() throws Exception {
        OrmUserLibraryDatabaseManager db = sync();
        // B1001, M2001 and N3001 must be present after sync, and B1002 must not be found when the
        // second argument is true.
        assertTrue(db.isAvailableOnLibrary("B1001", false));
        assertTrue(db.isAvailableOnLibrary("M2001", false));
        assertTrue(db.isAvailableOnLibrary("N3001", false));
        assertFalse(db.isAvailableOnLibrary("B1002", true));
    }

    @Test
    public void theSyncAlarmStartsTheServiceEveryIssueCheckInterval() {
        UsageStorageManager.LibraryHelper.scheduleSync(app);
        // The next scheduled alarm must repeat every 3600000 ms, and its PendingIntent's saved
        // intent must target LibrarySyncService by class name.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(3600000, alarm.getIntervalMs());
        assertEquals(LibrarySyncService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void groupsTheSyncedMagazinesAndNewspapersForAutoDownload() throws Exception {
        sync();
        // Only two outer groups are expected, keyed "GM" and "ML", each mapping issue codes to
        // their DownloadEvent, with M2001 in the first and N3001 in the second.
        Map<String, Map<String, DownloadEvent>> groups = UsageStorageManager.LibraryHelper.groupLibraries(app);
        assertTrue(groups.get("GM").containsKey("M2001"));
        assertTrue(groups.get("ML").containsKey("N3001"));
        assertEquals(2, groups.size());
    }
}
