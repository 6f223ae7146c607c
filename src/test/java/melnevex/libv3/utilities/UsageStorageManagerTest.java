package melnevex.libv3.utilities;

import static melnevex.lib.ookbeeme.service.SpiceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import melnevex.lib.Dimens;
import melnevex.lib.FileUtils;
import melnevex.lib.PdfIssueReader;
import melnevex.lib.TaskQueue;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.ServiceConfig;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.util.IssuePaths;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.lib.v3.util.StorageCleaner;
import melnevex.lib.v3.util.StorageManager;
import melnevex.standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class UsageStorageManagerTest {
    private BackendStandIn backend;
    private FragmentActivity activity;
    private OrmUserLibraryDatabaseManager db;

    @Before
    public void signIn() throws Exception {
        backend = SpiceTestSupport.startBackendAsAlice();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StorageManager.init(activity, new StorageCleaner.DeleteCallback() {
            @Override
            public void onLibraryChanged() {
            }

            @Override
            public void onItemDeleted(UsageItemTarget target) {
            }
        });
        TaskQueue.getInstance().clear();
        db = OrmUserLibraryDatabaseManager.getInstance(activity, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey());
    }

    @After
    public void stop() {
        TaskQueue.getInstance().clear();
        backend.stop();
    }

    private void sync() throws Exception {
        final boolean[] saved = {false};
        UsageStorageManager.LibraryHelper.fetchLibrary(new SpiceServiceManager(JacksonSpringAndroidSpiceService.class), activity,
                result -> saved[0] = result);
        waitFor(() -> saved[0]);
    }

    /** The back end now serves M2001 in revision 2; the device holds revision 1 (synced, maybe read, and downloaded). */
    private UserLibraryInfo newerRevisionOfM2001(boolean read) throws Exception {
        sync();
        if (read) {
            db.updateReadedUserLibraryInfo("M2001", Dimens.getTimestamp());
        }
        File data = File.createTempFile("backend", ".json");
        String json = new String(Files.readAllBytes(new File(BackendStandIn.DEFAULT_DATA).toPath()));
        Files.write(data.toPath(), json.replaceFirst("(\"code\": \"M2001\"[^}]*\"contentRevision\": )1", "$12").getBytes());
        backend.stop();
        backend = BackendStandIn.start(0, data.getPath());
        System.setProperty(ServiceConfig.PROPERTY, backend.getBaseUrl());
        SpiceTestSupport.signIn("alice@example.com", "alice-pass");
        sync();
        UserLibraryInfo issue = db.getUserLibraryInfoByIssueCode("M2001");
        FileUtils.writeFile(oldCopy(issue), new byte[100], false, false);
        return issue;
    }

    /** The revision-1 copy on the device (the reader that opens next downloads revision 2 into the same folder). */
    private static File oldCopy(UserLibraryInfo issue) {
        return new File(IssuePaths.getIssueDir(StorageManager.getRootDir(), issue), "1.pdf");
    }

    @Test
    public void aNewerRevisionOnTheBackEndAsksBeforeOpeningAndOkReloadsIt() throws Exception {
        UserLibraryInfo issue = newerRevisionOfM2001(true);
        assertEquals(2, issue.getContentRevision());

        UsageStorageManager.getInstance2().openIssue(null, issue, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Version Available", shadowOf(dialog).getTitle());
        assertNull(TaskQueue.getInstance().getCurrentTask());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, db.getUserLibraryInfoByIssueCode("M2001").getOldContentRevision());
        assertFalse(oldCopy(issue).exists());
        assertTrue(TaskQueue.getInstance().getCurrentTask() instanceof PdfIssueReader);
    }

    @Test
    public void laterOpensTheCopyOnTheDeviceAndAsksAgainNextTime() throws Exception {
        UserLibraryInfo issue = newerRevisionOfM2001(true);
        UsageStorageManager.getInstance2().openIssue(null, issue, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(TaskQueue.getInstance().getCurrentTask() instanceof PdfIssueReader);
        assertTrue(oldCopy(issue).exists());
        assertEquals(1, db.getUserLibraryInfoByIssueCode("M2001").getOldContentRevision());
    }

    @Test
    public void anUnreadIssueIsReplacedWithoutAsking() throws Exception {
        UserLibraryInfo issue = newerRevisionOfM2001(false);
        UsageStorageManager.getInstance2().openIssue(null, issue, null);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, db.getUserLibraryInfoByIssueCode("M2001").getOldContentRevision());
        assertFalse(oldCopy(issue).exists());
        assertTrue(TaskQueue.getInstance().getCurrentTask() instanceof PdfIssueReader);
    }

    @Test
    public void ownershipIsAnsweredFromTheSyncedLibraryForTheSignedInUser() throws Exception {
        sync();
        UsageStorageManager storage = UsageStorageManager.getInstance2();
        assertTrue(storage.isAvailableOnLibrary2(activity, 2, "M2001", 101));
        assertTrue(storage.isAvailableOnLibrary2(activity, 4, "4001", 101));
        assertFalse(storage.isAvailableOnLibrary2(activity, 1, "B1002", 101));
        assertFalse(storage.isAvailableOnLibrary2(activity, 2, "M2001", 0));
    }
}
