/*
 * Tests what StorageManager decides before a new download. A signed-in session is set up, and
 * storeIssue from StorageUsageFragmentTest writes issue files of given byte sizes. Preferences
 * read with key "7" set the storage limit and the auto-delete and ask-before-delete flags.
 * confirmAndDelete reports its outcome through the DownloadCallback, whose methods append
 * "proceed", "cancel" or "pause" to answer, so the string also shows if more than one of them
 * fired. The last test covers the cached usage total that requestUsage hands back until
 * setUsageCached(false) forces a recount.
 */
package melnevex.lib.v3.util;

import static melnevex.libv3.ui.base.storage.StorageUsageFragmentTest.storeIssue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import melnevex.lib.PreferenceUtils;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.response.AuthToken;
import melnevex.lib.ui.callback.UsageListener;
import melnevex.lib.ui.download.DownloadCallback;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {
    private StorageManager storage;
    private SharedPreferences prefs;
    private String answer = "";
    private final DownloadCallback callback = new DownloadCallback() {
        @Override
        public void onCancel() {
            answer += "cancel";
        }

        @Override
        public void onProceed() {
            answer += "proceed";
        }

        @Override
        public void onPauseDownloads() {
            answer += "pause";
        }
    };

    @Before
    public void signIn() {
        // The preferences below are read with key "7", the same id given to this session's
        // AuthToken.
        ServiceManager.getInstance().setSession(new Account("Reader"), new AuthToken(7, "token", null));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Both delete callbacks are empty; the tests check file existence directly rather than
        // these notifications.
        StorageManager.init(activity, new StorageCleaner.DeleteCallback() {
            @Override
            public void onLibraryChanged() {
            }

            @Override
            public void onItemDeleted(UsageItemTarget target) {
            }
        });
        storage = StorageManager.getInstance();
        prefs = PreferenceUtils.getPreferences(activity, "7");
    }

    @Test
    public void aDownloadWithinTheLimitProceeds() {
        storeIssue("101", "Cooking Monthly", 3000);
        // A limit of 1 with 3000 bytes stored must let the download proceed without any dialog or
        // deletion, while the limit of 0 used in the later tests is exceeded.
        prefs.edit().putInt("key_user_storage_limit", 1).commit();
        storage.confirmAndDelete(new MagazineIssueInfo("102"), callback);
        assertEquals("proceed", answer);
    }

    @Test
    public void overTheLimitWithoutAskingTheUnpinnedItemsAreClearedFirst() {
        File cooking = storeIssue("101", "Cooking Monthly", 3000);
        File garden = storeIssue("102", "Garden Weekly", 5000);
        // Pinning 102 by its pin key protects it; with ask-before-delete off the manager must
        // clear unpinned items by itself, so 101 is deleted and 102 kept before it proceeds.
        storage.setPinned("key_user_storage_prefix_pin102", true);
        prefs.edit().putInt("key_user_storage_limit", 0).putBoolean(StorageManager.KEY_ASK_BEFORE_DELETE, false).commit();

        storage.confirmAndDelete(new MagazineIssueInfo("103"), callback);
        assertEquals("proceed", answer);
        assertFalse(cooking.exists());
        assertTrue(garden.exists());
    }

    @Test
    public void overTheLimitTheUserIsAskedAndDecliningPausesTheDownloads() {
        File cooking = storeIssue("101", "Cooking Monthly", 3000);
        prefs.edit().putInt("key_user_storage_limit", 0).commit();
        storage.confirmAndDelete(new MagazineIssueInfo("103"), callback);
        // The dialog only appears after queued main-looper work runs, and the click's handler
        // needs a second idle. Declining must pause the downloads and leave the stored issue in
        // place.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pause", answer);
        assertTrue(cooking.exists());
    }

    @Test
    public void withAutoDeleteOffNothingIsCleared() {
        File cooking = storeIssue("101", "Cooking Monthly", 3000);
        // With auto-delete off, being over the limit must still proceed and must delete nothing.
        prefs.edit().putInt("key_user_storage_limit", 0).putBoolean("key_user_storage_auto_delete", false).commit();
        storage.confirmAndDelete(new MagazineIssueInfo("103"), callback);
        assertEquals("proceed", answer);
        assertTrue(cooking.exists());
    }

    @Test
    public void theCachedUsageTotalIsKeptUntilNewContentDropsIt() {
        storeIssue("101", "Cooking Monthly", 3000);
        // The first call counts 3000 bytes and caches that total. After 5000 more bytes are
        // stored, requestUsage must still report 3000. Only after the cache flag is dropped does a
        // recount give 3000 + 5000 = 8000.
        assertEquals(3000, storage.getUsedBytes());
        storeIssue("102", "Garden Weekly", 5000);
        final long[] total = {0};
        storage.requestUsage(new UsageListener() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onUsageLoaded(long bytes) {
                total[0] = bytes;
            }
        });
        assertEquals(3000, total[0]);

        storage.setUsageCached(false);
        assertEquals(8000, storage.getUsedBytes());
    }
}
