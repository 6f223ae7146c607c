/*
 * Base for download storage management: it builds the per-account and per-book folders under the
 * root, measures folder sizes and free space, and deletes the rows picked on the storage screen.
 * The limit, auto-delete, ask-before-delete and pin settings come from the signed-in account's
 * preferences. Subclasses supply the usage rows and the total through the abstract methods.
 * clearCache walks those rows and deletes unpinned items until getUsedBytes is within the limit,
 * and confirmAndDelete runs it before a download. activity and deleteListener are static and must
 * be set before these calls.
 */
package melnevex.lib.v3.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.arasthel.asyncjob.AsyncJob;
import melnevex.lib.PreferenceUtils;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ui.callback.UsageListener;
import melnevex.lib.ui.download.DownloadCallback;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemAudioBookInfoAdapter;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemAudioChapterInfoAdapter;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.utilities.UsageStorageManager;

/**
 * Disk usage, pins and the storage limit of the signed-in account. Downloads live under getRootDir():
 * the content in obmagazines/, obbooks/ and obaudio/ (IssuePaths), the issue metadata in
 * <account>/magazine|book|epub/<code>/information_issue.ob.
 */
public abstract class StorageManager extends StorageCleaner {
    /**
     * Bytes per MB (1024 * 1024), used to compare the MB limit with byte counts.
     */
    public static final long MB = 1048576L;
    public static final long DEFAULT_MIN_LIMIT_MB = 500;
    public static final String KEY_ASK_BEFORE_DELETE = "key_user_storage_ask_before_delete";
    /**
     * Must be set before any pin, limit or clean-up call, because those read preferences through
     * it.
     */
    public static FragmentActivity activity;
    /**
     * deleteTarget calls it unconditionally, so it must be set before any deletion.
     */
    protected static DeleteCallback deleteListener;
    /** True while the total cached under key_user_storage_cache_space_used is valid. */
    protected static boolean usageCached;
    /**
     * Set by subclasses through setInstance; getInstance returns null until then.
     */
    private static StorageManager instance;

    public long minLimitMB = DEFAULT_MIN_LIMIT_MB;
    /**
     * The default 500 MB is 524288000 bytes.
     */
    public long minLimitBytes = DEFAULT_MIN_LIMIT_MB * MB;
    protected long lastSize = -1;
    protected AsyncJob usageScanJob = new AsyncJob();

    public static class LibraryHelper extends UsageStorageManager.LibraryHelper {
    }

    public static void init(FragmentActivity activity, DeleteCallback deleteListener) {
        // Delegates to UsageStorageManager; this class does not store the arguments itself.
        UsageStorageManager.init(activity, deleteListener);
    }

    public static StorageManager getInstance() {
        return instance;
    }

    protected static void setInstance(StorageManager manager) {
        instance = manager;
    }

    public static File getRootDir() {
        // Resolved on each call against the external storage directory, so every path method
        // follows it.
        return new File(Environment.getExternalStorageDirectory(), "isee");
    }

    public File getMagazineDir(String userId) {
        // The user id is used as a folder name; e.g. user 42 gives <root>/42/magazine.
        return new File(getRootDir(), userId + "/magazine");
    }

    public File getBooksDir(String userId) {
        return new File(getRootDir(), userId + "/book");
    }

    public File getEpubDir(String userId) {
        return new File(getRootDir(), userId + "/epub");
    }

    public File getAudioDir(int audiobookId) {
        // Audio is not per account: book 7 lives in <root>/obaudio/7 for every user.
        return new File(getRootDir(), "obaudio/" + audiobookId);
    }

    public List<String> listMagazines(String userId) {
        return listCodes(getMagazineDir(userId));
    }

    public List<String> listBooks(String userId) {
        return listCodes(getBooksDir(userId));
    }

    public List<String> listEpubs(String userId) {
        return listCodes(getEpubDir(userId));
    }

    /**
     * dir.list() returns null for a missing or unreadable folder, and that case yields an empty
     * list rather than null.
     */
    private static List<String> listCodes(File dir) {
        List<String> codes = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            Collections.addAll(codes, names);
        }
        return codes;
    }

    /**
     * Recursive: a file counts its length and a folder counts the sum of its children; a missing
     * or unreadable folder adds 0.
     */
    public long getFolderSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    public long getAvailableBytes(String path) {
        return new StatFs(path).getAvailableBytes();
    }

    private static SharedPreferences getPreferences(Context ctx) {
        // Each account has its own preference file, so pins and limits do not carry over between
        // users; a signed-in account is required.
        return PreferenceUtils.getPreferences(ctx, ServiceManager.getInstance().getAccountManager().getAccount().getUserId());
    }

    /** The limit in MB that the storage screen stores, -1 while none is set. */
    public int getStorageLimitMB(Context ctx) {
        return getPreferences(ctx).getInt("key_user_storage_limit", -1);
    }

    public boolean isPinned(String pinKey) {
        return getPreferences(activity).getBoolean(pinKey, false);
    }

    public void setPinned(String pinKey, boolean pinned) {
        // commit writes synchronously, so the pin is on disk before a later clearCache reads it.
        getPreferences(activity).edit().putBoolean(pinKey, pinned).commit();
    }

    /** false drops the cached usage total (new content on disk), so the next query rescans. */
    public void setUsageCached(boolean cached) {
        usageCached = cached;
    }

    /**
     * Deletes the files of one row (an issue with its metadata, an audiobook or a chapter) and
     * tells the delete listener. True when the files are gone.
     */
    public boolean deleteTarget(UsageItemTarget target, boolean notify) {
        File file;
        // Picks the path by row type: a whole audio book folder; one chapter file, whose data is
        // also passed to FileHelper.deleteAudioChapter; or an issue folder together with its
        // per-account metadata.
        if (target instanceof UsageItemAudioBookInfoAdapter) {
            file = getAudioDir(((UsageItemAudioBookInfoAdapter) target).getAudioUserData().getAudiobookId());
        } else if (target instanceof UsageItemAudioChapterInfoAdapter) {
            file = new File(((UsageItemAudioChapterInfoAdapter) target).getAudioChapterData().getPath());
            FileHelper.deleteAudioChapter(((UsageItemAudioChapterInfoAdapter) target).getAudioChapterData(), activity);
        } else {
            // Library rows and downloaded rows carry different info objects, so the issue folder
            // is resolved from whichever one the row has.
            file = target.isLibraryItem() ? IssuePaths.getIssueDir(getRootDir(), target.getLibraryIssueInfo())
                    : IssuePaths.getIssueDir(getRootDir(), target.getIssueInfo());
            deleteMetadata(target.getCode());
        }
        FileHelper.deleteRecursively(file);
        // Any deletion invalidates the cached usage total.
        usageCached = false;
        deleteListener.onItemDeleted(target);
        if (notify) {
            deleteListener.onLibraryChanged();
        }
        // Checked after the listeners have run; true only when nothing is left at the path.
        return !file.exists();
    }

    private void deleteMetadata(String code) {
        // The metadata path uses the session's account id, and the code folder is removed under
        // all three kinds because the row's kind is not checked.
        String userId = ServiceManager.getInstance().getSessionManager().getSession().getAccount().getAccountId();
        FileHelper.deleteRecursively(new File(getMagazineDir(userId), code));
        FileHelper.deleteRecursively(new File(getBooksDir(userId), code));
        FileHelper.deleteRecursively(new File(getEpubDir(userId), code));
    }

    public void deleteTargets(List<UsageItemTarget> targets, boolean notify) {
        for (UsageItemTarget target : targets) {
            // Each row is deleted with notify false, so listeners get onItemDeleted per row but
            // onLibraryChanged at most once.
            deleteTarget(target, false);
        }
        if (notify) {
            deleteListener.onLibraryChanged();
        }
    }

    /** Removes the stored copy of an issue whose download or open was given up. */
    public void removeMatchingIssue(DownloadEvent item) {
        FileHelper.deleteRecursively(IssuePaths.getIssueDir(getRootDir(), item));
        deleteMetadata(item.getIssueCode());
        usageCached = false;
    }

    /** Deletes unpinned items, in list order, until the usage is within the limit. */
    public void clearCache() {
        // The int limit is multiplied by a long, so the product is a long; e.g. 1000 MB becomes
        // 1048576000 bytes.
        long limitBytes = getStorageLimitMB(activity) * MB;
        boolean deleted = false;
        for (UsageItemTarget target : getUsageItems()) {
            // Usage is re-measured before every row, so deletion stops as soon as enough is freed;
            // e.g. at 1200 MB used with a 1000 MB limit, rows are deleted until usage is 1000 MB
            // or less.
            if (getUsedBytes() <= limitBytes) {
                break;
            }
            // Pinned rows are skipped but still walked, so a list of only pinned rows deletes
            // nothing.
            if (!isPinned(target.getPinKeyCode())) {
                deleted |= deleteTarget(target, false);
            }
        }
        // One library-change notice for the whole pass, and only when something was actually
        // removed.
        if (deleted) {
            deleteListener.onLibraryChanged();
        }
    }

    /**
     * Before a download: over the limit with auto-delete on, clears the cache (asking first when
     * ask-before-delete is on) and proceeds; a declined clean-up pauses the downloads.
     */
    public void confirmAndDelete(DownloadEvent item, final DownloadCallback callback) {
        int limitMB = getStorageLimitMB(activity);
        // Proceeds at once when no limit is set (-1), when auto-delete is off (it defaults to on),
        // or when usage is within the limit; e.g. 600 MB used under a 500 MB limit goes on to a
        // clean-up.
        if (limitMB < 0 || !getPreferences(activity).getBoolean("key_user_storage_auto_delete", true) || getUsedBytes() <= limitMB * MB) {
            callback.onProceed();
        } else if (!getPreferences(activity).getBoolean(KEY_ASK_BEFORE_DELETE, true)) {
            // With ask-before-delete off, the clean-up runs silently on the calling thread before
            // proceeding.
            clearCache();
            callback.onProceed();
        } else {
            // Posted to the UI thread so the dialog can be shown whatever thread called this; the
            // callback then runs later from a button.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Not cancelable: back or outside taps cannot dismiss it, so exactly one of
                    // onProceed or onPauseDownloads follows.
                    new AlertDialog.Builder(activity).setTitle(activity.getString(ResourceIds.StringIds.storageLimitTitle) + "!")
                            .setMessage(activity.getString(ResourceIds.StringIds.storageLimitMessage) + " " + activity.getString(ResourceIds.StringIds.storageLimitMessageSuffix))
                            .setPositiveButton(ResourceIds.StringIds.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs the clean-up on the UI thread from the button click
                                    // before the download goes on.
                                    clearCache();
                                    callback.onProceed();
                                }
                            })
                            .setNegativeButton(ResourceIds.StringIds.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.onPauseDownloads();
                                }
                            }).setCancelable(false).show();
                }
            });
        }
    }

    /**
     * The rows clearCache walks, in the order it deletes them.
     */
    public abstract List<UsageItemTarget> getUsageItems();

    public abstract void requestUsage(UsageListener callback);

    /**
     * clearCache calls this before each row to decide whether to keep deleting.
     */
    public abstract long getUsedBytes();

    public abstract boolean isIssueStored(DownloadEvent item);

    public abstract void showMessage(String issueCode);

    public abstract void notifyFinished(boolean debug, boolean success);

    public abstract void refresh();

    public abstract void addIssueCode(String issueCode, int bookType, boolean isMagazine);
}
