/*
 * Robolectric tests for the storage usage screen of SettingsActivity: each test signs in,
 * initialises StorageManager with a callback that records deleted item codes, writes issue files
 * to disk as a download would, then opens the screen and waits for its loading layout to
 * disappear. The tests then press the rows' pin and delete controls, the cleanup button, the
 * ask-before-delete switch and the limit slider. They check which files survive, the saved
 * preferences and the rows shown. Rows are read as "title size" strings built from the visible
 * UsageItemView children of the list, with sizes formatted the same way the screen formats them.
 */
package melnevex.libv3.ui.base.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static melnevex.lib.ookbeeme.service.SpiceTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.PreferenceUtils;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.response.AuthToken;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.lib.v3.util.IssuePaths;
import melnevex.lib.v3.util.StorageCleaner;
import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.custom.LoadingDialog;
import melnevex.libv3.utilities.SettingsActivity;

/**
 * The tall screen qualifier lets every row be laid out as a child of the list, because rows() and
 * row() only see attached children and would miss rows scrolled off screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class StorageUsageFragmentTest {
    /**
     * Filled by the onItemDeleted callback below; JUnit builds a new test instance per test, so it
     * starts empty each time.
     */
    private final List<String> deletedCodes = new ArrayList<>();
    private FragmentActivity settings;
    private ExpandableListView list;

    @Before
    public void signInAndInit() {
        // The 7 given here matches the "7" later used for the account's issue folder and
        // preferences and the 7 passed to ObAudioUserData.find.
        ServiceManager.getInstance().setSession(new Account("Reader"), new AuthToken(7, "token", null));
        // StorageManager is initialised with its own bare activity, and StorageManager.activity
        // later serves as the context for saving audio data.
        FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StorageManager.init(main, new StorageCleaner.DeleteCallback() {
            @Override
            public void onLibraryChanged() {
            }

            @Override
            public void onItemDeleted(UsageItemTarget target) {
                // Lets the swipe test check which item the screen reported as deleted, not just
                // that a file vanished.
                deletedCodes.add(target.getCode());
            }
        });
    }

    /** An issue as a download leaves it: its metadata in the account's folder and its content. */
    public static File storeIssue(String code, String name, int bytes) {
        MagazineIssueInfo info = new MagazineIssueInfo(code);
        info.setMagazineName(name);
        info.setHeadCode("H" + code);
        // The metadata JSON goes under the account folder "7", which is where the screen looks for
        // the account's downloaded issues.
        FileUtils.writeFile(new File(FileUtils.getIssueDir(info, "7"), "information_issue.ob"), info.parseToJson().toString().getBytes(), false, false);
        File content = IssuePaths.getIssueDir(StorageManager.getRootDir(), info);
        // Content is a single all-zero file of the given length, so the size shown for the row
        // equals bytes; the returned directory lets tests check whether deletion removed it.
        FileUtils.writeFile(new File(content, "1.pdf"), new byte[bytes], false, false);
        return content;
    }

    private void openScreen() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = (ExpandableListView) settings.findViewById(ResourceIds.ViewIds.usageList);
        // The list is filled asynchronously, so tests must wait for the loading layout to become
        // GONE before reading rows.
        waitFor(() -> settings.findViewById(ResourceIds.ViewIds.loadingLayout).getVisibility() == View.GONE);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Skips any other child such as a group header, so only item rows are counted.
            if (list.getChildAt(i) instanceof UsageItemView) {
                View row = list.getChildAt(i);
                rows.add(((TextView) row.findViewById(ResourceIds.ViewIds.usageItemTitle)).getText() + " "
                        + ((TextView) row.findViewById(ResourceIds.ViewIds.usageItemSize)).getText());
            }
        }
        return rows;
    }

    private UsageItemView row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof UsageItemView && ((TextView) child.findViewById(ResourceIds.ViewIds.usageItemTitle)).getText().equals(title)) {
                return (UsageItemView) child;
            }
        }
        // Failing here names the missing title instead of leaving a null for the caller to trip
        // over later.
        throw new AssertionError("no row " + title);
    }

    private String size(long bytes) {
        // Uses the same Formatter and context as the screen so expected strings match its
        // locale-dependent units, e.g. 3000 bytes.
        return Formatter.formatFileSize(settings, bytes);
    }

    @Test
    public void showsTheDownloadedItemsWithTheirSizes() throws Exception {
        storeIssue("101", "Cooking Monthly", 3000);
        storeIssue("102", "Garden Weekly", 5000);
        Context context = StorageManager.activity;
        // Adds an audio item with id 4001 for the same account; its 2000-byte wav file makes it
        // the third row.
        ObAudioUserData.find(7, 4001, context).save(context);
        FileUtils.writeFile(new File(StorageManager.getInstance().getAudioDir(4001), "1.wav"), new byte[2000], false, false);
        openScreen();
        waitFor(() -> rows().size() == 3);
        List<String> rows = rows();
        Collections.sort(rows);
        // The audio row has an empty title, so its string starts with a space and sorts before the
        // two lettered titles.
        assertEquals(Arrays.asList(" " + size(2000), "Cooking Monthly " + size(3000), "Garden Weekly " + size(5000)), rows);
    }

    @Test
    public void cleanUpOverTheLimitDeletesTheUnpinnedItemAndKeepsThePinnedOne() throws Exception {
        File cooking = storeIssue("101", "Cooking Monthly", 3000);
        File garden = storeIssue("102", "Garden Weekly", 5000);
        openScreen();
        waitFor(() -> rows().size() == 2);
        // Pinning happens before the limit is lowered so the cleanup must spare Garden Weekly.
        row("Garden Weekly").findViewById(ResourceIds.ViewIds.pinButton).performClick();
        // A limit of 0 MB puts any usage over the limit, so cleanup has to remove every unpinned
        // item.
        PreferenceUtils.getPreferences(settings, "7").edit().putInt("key_user_storage_limit", 0).commit();

        settings.findViewById(ResourceIds.ViewIds.cleanUpButton).performClick();
        // Cleanup first asks for confirmation here; the positive button starts the actual
        // deletion.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows().size() == 1);

        // Only the content directory returned by storeIssue is checked, not the metadata file.
        assertFalse(cooking.exists());
        assertTrue(garden.exists());
        assertEquals("Garden Weekly " + size(5000), rows().get(0));
    }

    @Test
    public void theSwitchesAndTheLimitSliderKeepTheUsersSettings() throws Exception {
        File cooking = storeIssue("101", "Cooking Monthly", 3000);
        openScreen();
        ((Switch) settings.findViewById(ResourceIds.ViewIds.askBeforeDeleteSwitch)).setChecked(false);
        SeekBar limitBar = (SeekBar) settings.findViewById(ResourceIds.ViewIds.limitSeekBar);
        limitBar.setProgress(0);
        // setProgress alone does not fire onStopTrackingTouch, so the test calls the listener
        // itself to mimic the user lifting a finger, which is when the limit is stored.
        shadowOf(limitBar).getOnSeekBarChangeListener().onStopTrackingTouch(limitBar);
        // Progress 0 maps to the minimum limit: the preference holds it in MB, while the label
        // shows it converted to bytes and formatted.
        long minMB = StorageManager.getInstance().minLimitMB;
        assertEquals(minMB, PreferenceUtils.getPreferences(settings, "7").getInt("key_user_storage_limit", -1));
        assertEquals(size(minMB * StorageManager.MB), ((TextView) settings.findViewById(ResourceIds.ViewIds.limitSizeText)).getText().toString());

        // Forces usage over the limit so the cleanup button deletes Cooking Monthly.
        PreferenceUtils.getPreferences(settings, "7").edit().putInt("key_user_storage_limit", 0).commit();
        settings.findViewById(ResourceIds.ViewIds.cleanUpButton).performClick();
        waitFor(() -> !cooking.exists());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
    }

    @Test
    public void swipingARowAndConfirmingDeletesIt() throws Exception {
        File cooking = storeIssue("101", "Cooking Monthly", 3000);
        storeIssue("102", "Garden Weekly", 5000);
        openScreen();
        waitFor(() -> rows().size() == 2);
        UsageItemView first = row("Cooking Monthly");
        // A leftward drag on the front view reveals the row's delete view, which stays visible
        // afterwards.
        swipeLeft(first.getFrontView());
        assertEquals(View.VISIBLE, first.getDeleteView().getVisibility());

        first.getDeleteView().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows().size() == 1);

        assertFalse(cooking.exists());
        assertEquals("Garden Weekly " + size(5000), rows().get(0));
        // The callback reported the deleted issue by its code, "101".
        assertEquals("101", deletedCodes.get(0));
    }

    private static void swipeLeft(View view) {
        // Down at x=200, move to x=120 after 50 ms, up at x=40 after 100 ms, all at y=10: a
        // 160-pixel leftward drag sharing one down time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 40, 10, 0));
    }
}
