/*
 * Reports how much disk space the signed-in account's downloaded magazines, books, epubs and
 * audiobooks take, builds list items for them, and opens stored issues in a reader. Each kind of
 * content is listed by code from its account folder. Each code's information_issue.ob JSON is
 * parsed to find the issue folder, and that folder's size is summed. The total is written to
 * preferences under the storage key, and the inherited usageCached flag then lets later queries
 * return it without rescanning, until init or openReader clears the flag. init must run before
 * getInstance2 returns a manager, and it sets the static activity that nearly every method reads.
 * The nested LibraryHelper schedules library sync, fetches the server library into the user
 * library database, and groups stored library entries.
 */
package melnevex.libv3.utilities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.arasthel.asyncjob.AsyncJob;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import melnevex.lib.BookOpener;
import melnevex.lib.Dimens;
import melnevex.lib.DownloadItem;
import melnevex.lib.FileUtils;
import melnevex.lib.PdfIssueReader;
import melnevex.lib.PreferenceHelper;
import melnevex.lib.TaskQueue;
import melnevex.lib.app.AppContext;
import melnevex.lib.app.store.IssueCodeStore;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.ServiceManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ui.callback.FinishListener;
import melnevex.lib.ui.callback.OpenCallback;
import melnevex.lib.ui.callback.RestoreListener;
import melnevex.lib.ui.callback.UsageListener;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryGroupItemInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.data.adapter.usagestorage.MeUsageItem;
import melnevex.lib.v3.data.adapter.usagestorage.ReadDownloadedBookListener;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItem;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemAudioBookInfoAdapter;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemAudioChapterInfoAdapter;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemUserLibraryInfo;
import melnevex.lib.v3.util.IssuePaths;
import melnevex.lib.v3.util.UserUtils;
import melnevex.lib.v3.util.StorageManager;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.service.LibrarySyncService;
import melnevex.libv3.ui.base.storage.DialogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageStorageManager extends StorageManager {
    /**
     * The single manager made by init, also handed to the base class through setInstance; it stays
     * null until init runs.
     */
    protected static UsageStorageManager instance2;
    /**
     * Default opener passed as the parent executor by openIssue; handleRevisionCheck and the
     * revision dialog call back into it once they decide how to open the item.
     */
    protected DeleteExecutor callback = new DeleteExecutor() {
        @Override
        public void startWithContext(OpenCallback callback, DownloadEvent item, FinishListener finishListener, Context ctx, DeleteExecutor parent) {
            TaskQueue.getInstance().clear();
            UsageStorageManager.this.openIssueDirect(callback, item, finishListener);
        }

        @Override
        public void start(OpenCallback callback, DownloadEvent item, FinishListener finishListener) {
            UsageStorageManager.this.openIssueDirect(callback, item, finishListener);
        }
    };

    protected UsageStorageManager() {
    }

    /**
     * The singleton is created only once, but the activity and delete listener are replaced on
     * every call. Clearing usageCached makes the next usage query rescan the disk instead of using
     * the cached figure.
     */
    public static void init(FragmentActivity activity, DeleteCallback deleteListener) {
        if (instance2 == null) {
            instance2 = new UsageStorageManager();
            setInstance(instance2);
        }
        UsageStorageManager.deleteListener = deleteListener;
        UsageStorageManager.activity = activity;
        usageCached = false;
    }

    /**
     * Returns null if init has not yet been called.
     */
    public static UsageStorageManager getInstance2() {
        return instance2;
    }

    public void openIssue(OpenCallback callback, DownloadEvent item, FinishListener finishListener) {
        usageScanJob.cancel();
        // When PaymentMethods.isAvailable is false, the ternary yields true and the item opens at
        // once with no revision check. Otherwise handleRevisionCheck runs first, and a true result
        // means it has taken over (a dialog or a reload), so the direct open is skipped here.
        if (PaymentMethods.isAvailable(activity, true) ? !handleRevisionCheck(callback, item, finishListener, activity, this.callback) : true) {
            openIssueDirect(callback, item, finishListener);
        }

    }

    /**
     * Cancels any running usage scan before opening, so a scan started by requestUsage or
     * loadDownloadedBooks does not run beside the reader.
     */
    public void openIssueDirect(OpenCallback callback, DownloadEvent item, FinishListener finishListener) {
        usageScanJob.cancel();
        openReader(item, finishListener, callback);
    }

    /**
     * Deletion is allowed only when FileUtils finds files for this issue code, type and format
     * under the current account id.
     */
    public boolean canDelete(DownloadEvent item) {
        String userId = ServiceManager.getInstance().getSessionManager().getSession().getAccount().getAccountId();
        return FileUtils.hasIssueFiles(item.getIssueCode(), item.getMagazineIssueType(), item.isEpubFormat(), userId);
    }

    /**
     * Builds items synchronously on the calling thread, in the order magazines, books, epubs,
     * audiobooks, with no section headers. Entries whose information file cannot be read or parsed
     * are left out, and the cache flag and stored total are not touched.
     */
    @Override
    public List<UsageItemTarget> getUsageItems() {
        List<UsageItemTarget> usageItems = new ArrayList<>();
        String userId = ServiceManager.getInstance().getSessionManager().getSession().getAccount().getAccountId();
        List<String> magazineCodes = listMagazines(userId);
        List<String> bookCodes = listBooks(userId);
        List<String> epubCodes = listEpubs(userId);
        // Audiobook records are looked up by the audio account's user id, which is separate from
        // the account id used for the folder listings above.
        List<ObAudioUserData> audioUserDataList = ObAudioUserData.findAll(ServiceManager.getInstance().getSessionManager().getSession().getAudioAccount().getUserId(), activity);

        for (String issueCode : magazineCodes) {
            // Each code's metadata sits in information_issue.ob inside its folder under the
            // magazine directory; a null read means the entry is skipped entirely.
            File magazineFile = new File(getMagazineDir(userId), issueCode + "/information_issue.ob");
            byte[] fileData = FileUtils.readFile(magazineFile, true, false);
            if (fileData != null) {
                try {
                    JSONObject json = new JSONObject(new String(fileData));
                    MagazineIssueInfo issueInfo = new MagazineIssueInfo(json);
                    UsageItem item = new UsageItem(issueInfo);
                    item.setBookType(0);
                    long size = 0;
                    // The size is taken from the issue folder resolved from the root directory and
                    // the parsed info, not from the folder holding the metadata file.
                    File issueDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), issueInfo);
                    if (issueDir.exists()) {
                        size = getFolderSize(issueDir);
                        item.setSizeText(Formatter.formatFileSize(activity, size));
                        // Integer division by 1048576 truncates to whole megabytes: 3145728 bytes
                        // gives 3, while 1048575 bytes gives 0.
                        item.setDatasizeMB(size / 1048576);
                    } else {
                        // A missing issue folder still yields a listed item, shown with "-" as its
                        // size and no megabyte value set.
                        item.setSizeText("-");
                    }

                    usageItems.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        for (String bookCode : bookCodes) {
            File bookFile = new File(getBooksDir(userId), bookCode + "/information_issue.ob");
            byte[] bookData = FileUtils.readFile(bookFile, true, false);
            if (bookData != null) {
                try {
                    JSONObject bookJson = new JSONObject(new String(bookData));
                    MagazineIssueInfo bookInfo = new MagazineIssueInfo(bookJson);
                    UsageItem bookItem = new UsageItem(bookInfo);
                    // Books are tagged with book type 1, against 0 for magazines.
                    bookItem.setBookType(1);
                    long bookSize = 0;
                    File bookDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), bookInfo);
                    if (bookDir.exists()) {
                        bookSize = getFolderSize(bookDir);
                        bookItem.setSizeText(Formatter.formatFileSize(activity, bookSize));
                        bookItem.setDatasizeMB(bookSize / 1048576);
                    } else {
                        bookItem.setSizeText("-");
                    }

                    usageItems.add(bookItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        for (String epubCode : epubCodes) {
            File epubFile = new File(getEpubDir(userId), epubCode + "/information_issue.ob");
            byte[] epubData = FileUtils.readFile(epubFile, true, false);
            if (epubData != null) {
                try {
                    JSONObject epubJson = new JSONObject(new String(epubData));
                    MagazineIssueInfo epubInfo = new MagazineIssueInfo(epubJson);
                    UsageItem epubItem = new UsageItem(epubInfo);
                    // Epubs share book type 1 with books, so the type alone does not tell them
                    // apart.
                    epubItem.setBookType(1);
                    long epubSize = 0;
                    File epubDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), epubInfo);
                    if (epubDir.exists()) {
                        epubSize = getFolderSize(epubDir);
                        epubItem.setSizeText(Formatter.formatFileSize(activity, epubSize));
                        epubItem.setDatasizeMB(epubSize / 1048576);
                    } else {
                        epubItem.setSizeText("-");
                    }

                    usageItems.add(epubItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        for (ObAudioUserData audioData : audioUserDataList) {
            UsageItemAudioBookInfoAdapter audioItem = new UsageItemAudioBookInfoAdapter(audioData);
            int audiobookId = audioData.getAudiobookId();
            File audiobookDir = getAudioDir(audiobookId);
            // Audiobook size is the whole folder for the audiobook id; the chapter children are
            // built separately from each chapter's own file.
            long audiobookSize = getFolderSize(audiobookDir);
            audioItem.setListChild(buildAudioChapterItems(audioData));
            audioItem.setSizeText(Formatter.formatFileSize(activity, audiobookSize));
            audioItem.setDatasizeMB(audiobookSize / 1048576);

            // An audiobook whose folder measures zero bytes, as when nothing of it is on disk, is
            // not listed.
            if (audiobookSize > 0) {
                usageItems.add(audioItem);
            }
        }

        return usageItems;
    }

    /**
     * Reports the total through the listener: straight from preferences when the cache holds a
     * usable value, otherwise from an asynchronous scan on a fresh single-thread executor.
     */
    @Override
    public void requestUsage(UsageListener callback) {
        // Reuse the cached total once it has been computed
        if (usageCached) {
            // lastSize is the default for a missing key, so an absent entry reads as lastSize and
            // fails the test below, forcing a rescan; a stored total that happens to equal
            // lastSize is also rescanned.
            SharedPreferences prefs = PreferenceHelper.getPreferences(activity, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey());
            long size = prefs.getLong("key_user_storage_cache_space_used", lastSize);
            if (size != lastSize) {
                callback.onLoading();
                callback.onUsageLoaded(size);
                return;
            }
        }

        // onLoading is always called before the scan starts, so the listener can show progress
        // until onUsageLoaded arrives.
        callback.onLoading();
        String userId = ServiceManager.getInstance().getSessionManager().getSession().getAccount().getAccountId();
        // A one-element array lets the anonymous background action add to the total, since
        // captured locals must be effectively final.
        final long[] total = {0L};
        // The code lists and audio records are gathered on the calling thread; only the file reads
        // and folder sizing happen in the background.
        final List<String> finalMagazineCodes = listMagazines(userId);
        final List<String> finalBookCodes = listBooks(userId);
        final List<String> finalEpubCodes = listEpubs(userId);
        final List<ObAudioUserData> finalAudioUserDataList = ObAudioUserData.findAll(ServiceManager.getInstance().getSessionManager().getSession().getAudioAccount().getUserId(), activity);
        // Reuses the usageScanJob already held by the base class and replaces its actions, whereas
        // loadDownloadedBooks builds a new job.
        this.usageScanJob.setActionInBackground(new AsyncJob.AsyncAction() {
            @Override
            public Object doAsync() {
                for (String magazineCode : finalMagazineCodes) {
                    long magazineSize = 0;
                    File magazineFile = new File(UsageStorageManager.this.getMagazineDir(userId), magazineCode + "/information_issue.ob");
                    byte[] fileData = FileUtils.readFile(magazineFile, true, false);
                    if (fileData != null) {
                        try {
                            JSONObject json = new JSONObject(new String(fileData));
                            MagazineIssueInfo issueInfo = new MagazineIssueInfo(json);
                            File issueDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), issueInfo);
                            if (issueDir.exists()) {
                                magazineSize = UsageStorageManager.this.getFolderSize(issueDir);
                                // Only folders that exist add to the total; unreadable or
                                // malformed metadata adds nothing.
                                total[0] += magazineSize;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                for (String bookCode : finalBookCodes) {
                    File bookFile = new File(UsageStorageManager.this.getBooksDir(userId), bookCode + "/information_issue.ob");
                    byte[] bookData = FileUtils.readFile(bookFile, true, false);
                    if (bookData != null) {
                        try {
                            JSONObject bookJson = new JSONObject(new String(bookData));
                            MagazineIssueInfo bookInfo = new MagazineIssueInfo(bookJson);
                            File bookDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), bookInfo);
                            if (bookDir.exists()) {
                                long bookSize = UsageStorageManager.this.getFolderSize(bookDir);
                                total[0] += bookSize;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                for (String epubCode : finalEpubCodes) {
                    File epubFile = new File(UsageStorageManager.this.getEpubDir(userId), epubCode + "/information_issue.ob");
                    byte[] epubData = FileUtils.readFile(epubFile, true, false);
                    if (epubData != null) {
                        try {
                            JSONObject epubJson = new JSONObject(new String(epubData));
                            MagazineIssueInfo epubInfo = new MagazineIssueInfo(epubJson);
                            File epubDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), epubInfo);
                            if (epubDir.exists()) {
                                long epubSize = UsageStorageManager.this.getFolderSize(epubDir);
                                total[0] += epubSize;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                for (ObAudioUserData audioData : finalAudioUserDataList) {
                    UsageItemAudioBookInfoAdapter audioItem = new UsageItemAudioBookInfoAdapter(audioData);
                    int audiobookId = audioData.getAudiobookId();
                    File audiobookDir = UsageStorageManager.this.getAudioDir(audiobookId);
                    long audiobookSize = UsageStorageManager.this.getFolderSize(audiobookDir);
                    // Every audiobook folder size is added, including zero-size ones, which leave
                    // the total unchanged.
                    total[0] += audiobookSize;
                    audioItem.setListChild(UsageStorageManager.this.buildAudioChapterItems(audioData));
                    audioItem.setSizeText(Formatter.formatFileSize(activity, audiobookSize));
                    audioItem.setDatasizeMB(audiobookSize / 1048576);
                }

                return null;
            }
        });
        // On completion the total is reported and written to preferences, and usageCached is set.
        // Later requestUsage and getUsedBytes calls then return the cached figure without a scan
        // until something clears the flag.
        this.usageScanJob.setActionOnResult(new AsyncJob.AsyncResultAction() {
            @Override
            public void onResult(Object result) {
                callback.onUsageLoaded(total[0]);
                // commit writes synchronously on the thread running the result action, so the
                // stored total is on disk before usageCached becomes true.
                PreferenceHelper.getPreferences(activity, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey()).edit().putLong("key_user_storage_cache_space_used", total[0]).commit();
                usageCached = true;
            }
        });
        // A new single-thread executor is created on every call, and shut down once the scan is
        // handed to it, so its thread ends when the scan does.
        ExecutorService usageExecutor = Executors.newSingleThreadExecutor();
        this.usageScanJob.setExecutorService(usageExecutor);
        this.usageScanJob.start();
        usageExecutor.shutdown();
    }

    /**
     * Scans all downloads on a background executor and hands the listener both the byte total and
     * a sectioned list, each non-empty section preceded by a separator header. Sections come in
     * the order magazines, books, epubs, audio. It also stores the total and sets the cache flag,
     * as requestUsage does.
     */
    public void loadDownloadedBooks(final ReadDownloadedBookListener callback) {
        final String userId = ServiceManager.getInstance().getSessionManager().getSession().getAccount().getAccountId();
        final List<String> finalMagazineCodes = listMagazines(userId);
        final List<String> finalBookCodes = listBooks(userId);
        final List<String> finalEpubCodes = listEpubs(userId);
        final List<ObAudioUserData> finalAudioUserDataList = ObAudioUserData.findAll(ServiceManager.getInstance().getSessionManager().getSession().getAudioAccount().getUserId(), activity);
        // Raw per-section lists, filled in the background and merged into allUsageItems only when
        // they are non-empty.
        List magazineItemList = new ArrayList<>();
        List bookItemList = new ArrayList<>();
        List epubItemList = new ArrayList<>();
        List audioItemList = new ArrayList<>();
        // Shared with the background and finish actions; it holds bytes, not megabytes.
        final long[] total = new long[]{0};
        final List allUsageItems = new ArrayList<>();

        // Called on the calling thread before any disk work starts.
        callback.onPrepareUI();

        // A fresh single-thread executor is shut down right after start, which still lets the one
        // submitted scan run to completion.
        ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
        // Replaces usageScanJob with a new job, so a later cancel reaches only this one.
        this.usageScanJob = new AsyncJob.AsyncJobBuilder<Object>()
                .doInBackground(new AsyncJob.AsyncAction<Object>() {
                    @Override
                    public Object doAsync() {
                        for (String magazineCode : finalMagazineCodes) {
                            File magazineFile = new File(UsageStorageManager.this.getMagazineDir(userId), magazineCode + "/information_issue.ob");
                            byte[] fileData = FileUtils.readFile(magazineFile, true, false);
                            if (fileData != null) {
                                try {
                                    JSONObject json = new JSONObject(new String(fileData));
                                    // Metadata carrying a permissionLevel key is read as a
                                    // LibraryIssueInfo and shown as a MeUsageItem; any other
                                    // metadata becomes a plain UsageItem with book type 0. Both
                                    // kinds land in the magazine section.
                                    if (json.has("permissionLevel")) {
                                        LibraryIssueInfo libraryIssue = new LibraryIssueInfo(json);
                                        MeUsageItem item = new MeUsageItem(libraryIssue, null);
                                        item.setLibraryIssueInfo(libraryIssue);
                                        File issueDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), libraryIssue);
                                        if (issueDir.exists()) {
                                            long size = UsageStorageManager.this.getFolderSize(issueDir);
                                            item.setTxtSize(Formatter.formatFileSize(activity, size));
                                            item.setDatasizeMB(size / 1048576);
                                            total[0] += size;
                                        } else {
                                            // The item stays in the list with "-" when its issue
                                            // folder does not exist, and nothing is added to the
                                            // total.
                                            item.setTxtSize("-");
                                        }

                                        magazineItemList.add(item);
                                    } else {
                                        MagazineIssueInfo issueInfo = new MagazineIssueInfo(json);
                                        UsageItem usageItem = new UsageItem(issueInfo);
                                        usageItem.setBookType(0);
                                        File issueDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), issueInfo);
                                        if (issueDir.exists()) {
                                            long size = UsageStorageManager.this.getFolderSize(issueDir);
                                            usageItem.setSizeText(Formatter.formatFileSize(activity, size));
                                            usageItem.setDatasizeMB(size / 1048576);
                                            total[0] += size;
                                        } else {
                                            usageItem.setSizeText("-");
                                        }

                                        magazineItemList.add(usageItem);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The header is added only when at least one magazine item was built, so
                        // an empty section shows neither header nor rows.
                        if (magazineItemList.size() != 0) {
                            UsageItem header = new UsageItem();
                            header.setItemType(UsageItemTarget.TYPE_USAGE_ITEM_SEPARATOR);
                            header.setText(activity.getResources().getString(ResourceIds.StringIds.usage_header_magazine));
                            allUsageItems.add(header);
                            allUsageItems.addAll(magazineItemList);
                        }

                        for (String bookCode : finalBookCodes) {
                            File bookFile = new File(UsageStorageManager.this.getBooksDir(userId), bookCode + "/information_issue.ob");
                            byte[] bookData = FileUtils.readFile(bookFile, true, false);
                            if (bookData != null) {
                                try {
                                    JSONObject bookJson = new JSONObject(new String(bookData));
                                    MagazineIssueInfo bookInfo = new MagazineIssueInfo(bookJson);
                                    UsageItem bookItem = new UsageItem(bookInfo);
                                    bookItem.setBookType(1);
                                    File bookDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), bookInfo);
                                    if (bookDir.exists()) {
                                        long bookSize = UsageStorageManager.this.getFolderSize(bookDir);
                                        bookItem.setSizeText(Formatter.formatFileSize(activity, bookSize));
                                        bookItem.setDatasizeMB(bookSize / 1048576);
                                        // Only books whose issue folder exists add to the running
                                        // total.
                                        total[0] += bookSize;
                                    }

                                    bookItemList.add(bookItem);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (bookItemList.size() != 0) {
                            UsageItem header = new UsageItem();
                            header.setItemType(UsageItemTarget.TYPE_USAGE_ITEM_SEPARATOR);
                            header.setText(activity.getResources().getString(ResourceIds.StringIds.usage_header_book));
                            allUsageItems.add(header);
                            allUsageItems.addAll(bookItemList);
                        }

                        for (String epubCode : finalEpubCodes) {
                            File epubFile = new File(UsageStorageManager.this.getEpubDir(userId), epubCode + "/information_issue.ob");
                            byte[] epubData = FileUtils.readFile(epubFile, true, false);
                            if (epubData != null) {
                                try {
                                    JSONObject epubJson = new JSONObject(new String(epubData));
                                    MagazineIssueInfo epubInfo = new MagazineIssueInfo(epubJson);
                                    UsageItem epubItem = new UsageItem(epubInfo);
                                    epubItem.setBookType(1);
                                    File epubDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), epubInfo);
                                    if (epubDir.exists()) {
                                        long epubSize = UsageStorageManager.this.getFolderSize(epubDir);
                                        epubItem.setSizeText(Formatter.formatFileSize(activity, epubSize));
                                        epubItem.setDatasizeMB(epubSize / 1048576);
                                        total[0] += epubSize;
                                    }

                                    epubItemList.add(epubItem);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (epubItemList.size() != 0) {
                            UsageItem header = new UsageItem();
                            header.setItemType(UsageItemTarget.TYPE_USAGE_ITEM_SEPARATOR);
                            header.setText(activity.getResources().getString(ResourceIds.StringIds.usage_header_epub));
                            allUsageItems.add(header);
                            allUsageItems.addAll(epubItemList);
                        }

                        for (ObAudioUserData audioData : finalAudioUserDataList) {
                            UsageItemAudioBookInfoAdapter audioItem = new UsageItemAudioBookInfoAdapter(audioData);
                            int audiobookId = audioData.getAudiobookId();
                            File audiobookDir = UsageStorageManager.this.getAudioDir(audiobookId);
                            long audiobookSize = UsageStorageManager.this.getFolderSize(audiobookDir);
                            // Audio size is added to the total before the zero-size filter below,
                            // so the total and the listed items are summed independently.
                            total[0] += audiobookSize;
                            audioItem.setListChild(UsageStorageManager.this.buildAudioChapterItems(audioData));
                            audioItem.setSizeText(Formatter.formatFileSize(activity, audiobookSize));
                            audioItem.setDatasizeMB(audiobookSize / 1048576);
                            // Audiobooks with no bytes on disk are left out of the audio section,
                            // and when none remain the audio header is skipped too.
                            if (audiobookSize > 0) {
                                audioItemList.add(audioItem);
                            }
                        }

                        if (audioItemList.size() != 0) {
                            UsageItem header = new UsageItem();
                            header.setItemType(UsageItemTarget.TYPE_USAGE_ITEM_SEPARATOR);
                            header.setText(activity.getResources().getString(ResourceIds.StringIds.usage_header_audio));
                            allUsageItems.add(header);
                            allUsageItems.addAll(audioItemList);
                        }

                        return null;
                    }
                }).doWhenFinished(new AsyncJob.AsyncResultAction() {
                    @Override
                    public void onResult(Object result) {
                        // The total is reported before the item list, then persisted with a
                        // synchronous commit, and only then is the cache flag set.
                        callback.onFinishReadData(total[0]);
                        callback.onFinishReadDownloadUsageItem(allUsageItems);
                        PreferenceHelper.getPreferences(activity, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey()).edit()
                                .putLong("key_user_storage_cache_space_used", total[0]).commit();
                        usageCached = true;
                    }
                }).withExecutor(scanExecutor).create();
        this.usageScanJob.start();
        scanExecutor.shutdown();
    }

    /**
     * Returns the cached total from preferences when available; otherwise scans synchronously on
     * the calling thread, so calling it on the main thread blocks while folders are sized.
     */
    @Override
    public long getUsedBytes() {
        long used;
        if (usageCached) {
            SharedPreferences prefs = PreferenceHelper.getPreferences(activity, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey());
            // Same sentinel rule as requestUsage: a stored value equal to lastSize, or no stored
            // value, leads to a full rescan.
            used = prefs.getLong("key_user_storage_cache_space_used", lastSize);
            if (used != lastSize) {
                return used;
            }
        }

        String userId = ServiceManager.getInstance().getSessionManager().getSession().getAccount().getAccountId();
        List<String> magazineCodes = listMagazines(userId);
        List<String> bookCodes = listBooks(userId);
        List<String> epubCodes = listEpubs(userId);
        List<ObAudioUserData> audioUserDataList = ObAudioUserData.findAll(ServiceManager.getInstance().getSessionManager().getSession().getAudioAccount().getUserId(), activity);
        // Reset to zero here because the cached read above may have left the stored value in this
        // variable.
        used = 0;

        for (String magazineCode : magazineCodes) {
            File magazineFile = new File(getMagazineDir(userId), magazineCode + "/information_issue.ob");
            byte[] fileData = FileUtils.readFile(magazineFile, true, false);
            if (fileData != null) {
                long magazineSize = 0;
                try {
                    JSONObject json = new JSONObject(new String(fileData));
                    MagazineIssueInfo issueInfo = new MagazineIssueInfo(json);
                    File issueDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), issueInfo);
                    if (issueDir.exists()) {
                        magazineSize = getFolderSize(issueDir);
                        used += magazineSize;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        for (String bookCode : bookCodes) {
            File bookFile = new File(getBooksDir(userId), bookCode + "/information_issue.ob");
            byte[] bookData = FileUtils.readFile(bookFile, true, false);
            if (bookData != null) {
                long bookSize = 0;
                try {
                    JSONObject bookJson = new JSONObject(new String(bookData));
                    MagazineIssueInfo bookInfo = new MagazineIssueInfo(bookJson);
                    File bookDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), bookInfo);
                    if (bookDir.exists()) {
                        bookSize = getFolderSize(bookDir);
                        used += bookSize;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        for (String epubCode : epubCodes) {
            File epubFile = new File(getEpubDir(userId), epubCode + "/information_issue.ob");
            byte[] epubData = FileUtils.readFile(epubFile, true, false);
            if (epubData != null) {
                long epubSize = 0;
                try {
                    JSONObject epubJson = new JSONObject(new String(epubData));
                    MagazineIssueInfo epubInfo = new MagazineIssueInfo(epubJson);
                    File epubDir = IssuePaths.getIssueDir(PaymentMethods.getRootDir(), epubInfo);
                    if (epubDir.exists()) {
                        epubSize = getFolderSize(epubDir);
                        used += epubSize;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Audiobook folders add to the total even when their size is zero, matching requestUsage.
        for (ObAudioUserData audioData : audioUserDataList) {
            UsageItemAudioBookInfoAdapter audioItem = new UsageItemAudioBookInfoAdapter(audioData);
            int audiobookId = audioData.getAudiobookId();
            File audiobookDir = getAudioDir(audiobookId);
            long audiobookSize = getFolderSize(audiobookDir);
            used += audiobookSize;
            audioItem.setListChild(buildAudioChapterItems(audioData));
            audioItem.setSizeText(Formatter.formatFileSize(activity, audiobookSize));
            audioItem.setDatasizeMB(audiobookSize / 1048576);
        }

        // The fresh total is committed before returning, so the next call with the cache flag set
        // reads this value.
        PreferenceHelper.getPreferences(activity, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey()).edit().putLong("key_user_storage_cache_space_used", used).commit();
        usageCached = true;
        return used;
    }

    /**
     * True only when the issue code appears in the code store for the item's type; a missing store
     * gives an empty list and so false.
     */
    @Override
    public boolean isIssueStored(DownloadEvent item) {
        return getIssueCodes(item.getMagazineIssueType()).contains(item.getIssueCode());
    }

    /**
     * Shows no message itself: asks the user library database to restore the issue's entry if it
     * had been removed, and on restore tells the dialog listener that the library changed.
     */
    @Override
    public void showMessage(String issueCode) {
        OrmUserLibraryDatabaseManager.getInstance(activity, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey()).restoreIfRemove(issueCode, new RestoreListener() {
            @Override
            public void onRestored() {
                DialogManager.getInstance().getListener().onLibraryChanged(true, false);
            }

            @Override
            public void onSkipped() {
            }
        });
    }

    /**
     * Forwards success as the first argument and debug as the second to the dialog listener's
     * onLibraryChanged.
     */
    @Override
    public void notifyFinished(boolean debug, boolean success) {
        DialogManager.getInstance().getListener().onLibraryChanged(success, debug);
    }

    @Override
    public void refresh() {
        // The text comes from the library refresh string resource and is shown through the dialog
        // listener.
        DialogManager.getInstance().getListener().showMessage(activity.getString(ResourceIds.StringIds.library_refresh_message));
    }

    /**
     * Builds one child item per chapter file that holds data. Chapters whose file is empty or
     * missing, or whose path matches the previous chapter's path ignoring case, are flagged as not
     * downloaded and left out.
     */
    public List<UsageItemTarget> buildAudioChapterItems(ObAudioUserData audioUserData) {
        List<ObAudioChapterData> audioChapterDataList = new ArrayList<>();
        // Copies the chapters into a new list so the loop does not iterate the collection returned
        // by getChapters.
        audioChapterDataList.addAll(audioUserData.getChapters(activity));
        List<UsageItemTarget> audioChapterItems = new ArrayList<>();
        String prevPath = "";

        for (ObAudioChapterData chapterData : audioChapterDataList) {
            UsageItemAudioChapterInfoAdapter chapterItem = new UsageItemAudioChapterInfoAdapter(chapterData);
            // File.length returns 0 for a path that does not exist, so a missing chapter file
            // takes the same branch as an empty one.
            long fileSize = new File(chapterData.getPath()).length();
            // Empty files and chapters sharing the previous chapter's file are not listed
            if (fileSize == 0 || prevPath.equalsIgnoreCase(chapterData.getPath())) {
                // The flag is changed on the chapter object in memory; nothing here saves it.
                chapterData.setDownloaded(false);
            } else {
                chapterItem.setSizeText(Formatter.formatFileSize(activity, fileSize));
                chapterItem.setDatasizeMB(fileSize / 1048576);
                // The label is built from the chapter number, for example "Chapter 3".
                chapterItem.setText("Chapter " + chapterData.getChapter());
                audioChapterItems.add(chapterItem);
            }

            // The previous path advances for skipped chapters too, so three chapters pointing at
            // one file list only the first, and a later chapter with a new path is listed again.
            prevPath = chapterData.getPath();
            // Runs logAll for the audio user once per chapter, not once per audiobook.
            ObAudioUserData.logAll(activity, audioUserData.getUserId());
        }

        return audioChapterItems;
    }

    /**
     * A null context falls back to the activity from init. A zero isCompleteData always gives
     * false. Type 4 is checked against the audio user data, and every other type against the user
     * library database.
     */
    public boolean isAvailableOnLibrary2(Context context, int magazineIssueType, String issueCode, int isCompleteData) {
        boolean isAvailable = false;
        if (context == null) {
            context = activity;
        }

        if (isCompleteData != 0) {
            if (magazineIssueType != 4) {
                isAvailable = OrmUserLibraryDatabaseManager.getInstance(context,
                        AppContext.getInstance().getUserManager().getDatabaseName()).isAvailableOnLibrary(issueCode, false);
            } else {
                // Type 4 parses the issue code with Integer.valueOf, which throws
                // NumberFormatException when the code is not a decimal integer.
                if (ObAudioUserData.find(ServiceManager.getInstance().getSessionManager().getSession().getAudioAccount().getUserId(),
                        Integer.valueOf(issueCode).intValue(), context, false) != null) {
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Clears the usage cache first, since opening can change what is stored, and runs the restore
     * step in showMessage. Only types 0 and 1 queue a reader; any other type stops after those two
     * steps.
     */
    public void openReader(DownloadEvent item, FinishListener finishListener, OpenCallback callback) {
        usageCached = false;
        showMessage(item.getIssueCode());
        DownloadItem downloadItem;
        if (item.getMagazineIssueType() == 1 || item.getMagazineIssueType() == 0) {
            // With a callback, the reader is queued only when canOpen returns true; a null
            // callback always queues it.
            if (callback != null) {
                if (callback.canOpen()) {
                    // Epub items get a BookOpener; all others get a PdfIssueReader bound to the
                    // user manager's database name.
                    if (item.isEpubFormat()) {
                        downloadItem = new BookOpener(activity, item, finishListener);
                    } else {
                        downloadItem = new PdfIssueReader(AppContext.getInstance().getUserManager().getDatabaseName(), activity, item, finishListener, false);
                    }

                    TaskQueue.getInstance().add(downloadItem);
                }
            } else {
                if (item.isEpubFormat()) {
                    downloadItem = new BookOpener(activity, item, finishListener);
                } else {
                    downloadItem = new PdfIssueReader(AppContext.getInstance().getUserManager().getDatabaseName(), activity, item, finishListener, false);
                }

                TaskQueue.getInstance().add(downloadItem);
            }
        }
    }

    /**
     * Returns true when it took over opening, either by showing the update dialog or by reloading
     * directly, and false when the caller should open normally. Only UserLibraryInfo items are
     * checked, and a matching revision always gives false.
     */
    public boolean handleRevisionCheck(OpenCallback callback, DownloadEvent item, FinishListener finishListener, Context ctx, DeleteExecutor parent) {
        boolean revisionHandled = false;
        if (item instanceof UserLibraryInfo) {
            UserLibraryInfo userLibraryInfo = (UserLibraryInfo) item;
            // The default date marks an issue that was never read
            boolean hasReadDate = !userLibraryInfo.getRecentReadDate().equals("2010-03-01T00:00:00Z");
            boolean revisionMatches = userLibraryInfo.getContentRevision() == userLibraryInfo.getOldContentRevision();
            if (!revisionMatches) {
                if (hasReadDate) {
                    showRevisionDialog(callback, userLibraryInfo, finishListener, ctx, parent);
                    revisionHandled = true;
                } else {
                    // A changed revision on an issue with no recorded read is updated without
                    // asking: the revision is marked current, deleteTarget runs on the wrapped
                    // item, and opening restarts through parent.
                    markRevisionUpdated(item, ctx);
                    getInstance2().deleteTarget(new UsageItemUserLibraryInfo(userLibraryInfo), true);
                    parent.startWithContext(callback, userLibraryInfo, finishListener, ctx, parent);
                    revisionHandled = true;
                }
            }
        }

        return revisionHandled;
    }

    /**
     * Copying the current revision into the old one and saving it makes a later
     * handleRevisionCheck on this saved state see matching revisions. Items of other types are
     * ignored.
     */
    public void markRevisionUpdated(DownloadEvent item, Context ctx) {
        if (item instanceof UserLibraryInfo) {
            UserLibraryInfo userLibraryInfo = (UserLibraryInfo) item;
            userLibraryInfo.setOldContentRevision(userLibraryInfo.getContentRevision());
            userLibraryInfo.saveToDatabase(ctx, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey());
        }
    }

    /**
     * Non-cancelable dialog with two choices. OK marks the revision current, calls deleteTarget on
     * the item and restarts through parent.startWithContext. Later opens the existing files
     * through parent.start and leaves the revision unmarked, so the next open asks again.
     */
    public void showRevisionDialog(OpenCallback callback, final UserLibraryInfo userLibraryInfo,
                                   final FinishListener finishListener, final Context ctx, final DeleteExecutor parent) {
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle("New Version Available")
                .setMessage("Your content has been updated, please select \"OK\" to reload new data.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        Log.d("Library", "DIFFERENT REVISION - RE-DOWNLOAD");
                        UsageStorageManager.this.markRevisionUpdated(userLibraryInfo, ctx);
                        UsageStorageManager.getInstance2().deleteTarget(new UsageItemUserLibraryInfo(userLibraryInfo), true);
                        parent.startWithContext(callback, userLibraryInfo, finishListener, ctx, parent);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        Log.d("Library", "DIFFERENT REVISION - NO DOWNLOAD");
                        parent.start(callback, userLibraryInfo, finishListener);
                    }
                }).create();
        // Back press and outside taps are both disabled, so the dialog closes only through one of
        // its two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Returns a new list holding the codes stored for the given type, or an empty list when the
     * user manager has no store for that type.
     */
    private List<String> getIssueCodes(int storageType) {
        List<String> issueCodes = new ArrayList<>();
        IssueCodeStore storage = AppContext.getInstance().getUserManager().getIssueCodeStore(storageType);
        if (storage != null) {
            // The stored preference value is cast to a raw Collection, so its elements are assumed
            // to be strings.
            issueCodes.addAll((Collection) storage.getPreference().get());
        }

        return issueCodes;
    }

    /**
     * Adds the code to the list held by the store's preference, skipping it when already present,
     * and calls save either way. Nothing happens when no store exists for the type.
     */
    public void addIssueCode(String issueCode, int bookType, boolean isMagazine) {
        IssueCodeStore storage = AppContext.getInstance().getUserManager().getIssueCodeStore(bookType);
        if (storage != null) {
            List<String> issueCodes = (List) storage.getPreference().get();
            if (!issueCodes.contains(issueCode)) {
                issueCodes.add(issueCode);
            }

            storage.save();
        }
    }

    /**
     * Static helpers for scheduling library sync, fetching the server library, writing it to the
     * user library database, and grouping stored library entries.
     */
    public static class LibraryHelper {
        /**
         * Holds the latest save job; fetchLibrary cancels it before saveLibraryFromServer replaces
         * it, so a newer fetch result can stop an older save.
         */
        private static AsyncJob syncTask = new AsyncJob<>();

        /**
         * Schedules only when library sync is enabled. The alarm is ELAPSED_REALTIME_WAKEUP, so
         * the first run is due immediately and then repeats every issue-check interval, waking
         * the device if needed.
         */
        public static void scheduleSync(Context ctx) {
            if (PaymentMethods.isLibrarySyncEnabled(ctx, true)) {
                // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each call,
                // so scheduling again replaces the earlier repeating alarm for this service
                // instead of adding another.
                PendingIntent pIntent = PendingIntent.getService(ctx, 0, new Intent(ctx, LibrarySyncService.class), PendingIntent.FLAG_UPDATE_CURRENT);
                ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                        .setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), melnevex.lib.v3.util.PreferenceHelper.getIssueCheckIntervalMs(ctx), pIntent);
            }
        }

        /**
         * Requests the full library for the current user, channel and device through RoboSpice,
         * and on success saves it in the background. The callback receives the save job's Boolean
         * result.
         */
        public static void fetchLibrary(SpiceManager spiceManager, final Context ctx, final AsyncJob.AsyncResultAction<Boolean> callback) {
            // The SpiceManager is started with the given context only if it is not already
            // running.
            if (!spiceManager.isStarted()) {
                spiceManager.start(ctx);
            }

            spiceManager.execute(ServiceManager.getInstance().getApiManager().getLibraryApi()
                    .requestGetAllLibrary(String.valueOf(AppContext.getInstance().getUserManager().getUserId()), PaymentMethods.CHANNEL,
                            AppContext.getInstance().getDeviceInfo().getDeviceId()), new RequestListener() {
                @Override
                public void onRequestSuccess(Object result) {
                    // The success result is cast to GetMagazineLibraryCore; any other type would
                    // throw ClassCastException here.
                    onLibraryFetched((GetMagazineLibraryCore) result);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                }

                public void onLibraryFetched(GetMagazineLibraryCore magazineLibraryCore) {
                    // Cancelling the previous save job first stops an earlier save from running
                    // alongside the one about to start.
                    LibraryHelper.syncTask.cancel();
                    LibraryHelper.saveLibraryFromServer(magazineLibraryCore, ctx, callback);
                }
            });
        }

        /**
         * Collects distinct group names from all stored library entries, then returns a map from
         * group name to that group's entries keyed by issue code. Groups holding any book-like
         * entry are left out by buildGroupMap.
         */
        public static Map<String, Map<String, DownloadEvent>> groupLibraries(Context ctx) {
            List<UserLibraryInfo> userLibraries = new ArrayList<>();
            userLibraries.addAll(loadUserLibraries(ctx, false));
            List<String> groupNames = new ArrayList<>();

            for (UserLibraryInfo library : userLibraries) {
                // Because && binds tighter than ||, an entry qualifies when it can have a group
                // and either is none of book, audio or writer-book type, or has a book series
                // name; duplicates are skipped.
                if (library.canHaveGroup()
                        && (!library.isBookType() && !library.isAudioType() && !library.isWriterBookType()
                        || library.haveBookSeriesName())
                        && !groupNames.contains(library.getGroupName())) {
                    groupNames.add(library.getGroupName());
                }
            }

            return buildGroupMap(ctx, groupNames);
        }

        /**
         * Groups come from the database keyed by name; a group is kept only when none of its
         * entries is a book, audio, epub or writer-book entry. Both maps are HashMaps, so group
         * order is not defined.
         */
        private static Map<String, Map<String, DownloadEvent>> buildGroupMap(Context ctx, List<String> groupNames) {
            Map<String, UserLibraryGroupItemInfo> groupInfoMap = new HashMap<>();
            groupInfoMap.putAll(OrmUserLibraryDatabaseManager.getInstance(ctx, AppContext.getInstance().getUserManager().getDatabaseName())
                    .getGroupUserLibraryInfos(groupNames, UserUtils.getUserId(ctx), false));
            Map<String, Map<String, DownloadEvent>> groupLibraryMap = new HashMap<>();

            for (UserLibraryGroupItemInfo groupItemInfo : groupInfoMap.values()) {
                boolean isBookType = false;
                Map<String, DownloadEvent> groupLibraries = new HashMap<>();

                for (UserLibraryInfo libraryInfo : groupItemInfo.getUserLibraryInfos()) {
                    // The first book-like entry stops the scan, and the partly filled map for this
                    // group is then thrown away.
                    if (libraryInfo.isBookType() || libraryInfo.isAudioType()
                            || libraryInfo.isEpubFormat() || libraryInfo.isWriterBookType()) {
                        isBookType = true;
                        break;
                    }

                    // An issue code that occurs twice in a group keeps only the later entry.
                    groupLibraries.put(libraryInfo.getIssueCode(), libraryInfo);
                }

                if (!isBookType) {
                    groupLibraryMap.put(groupItemInfo.getGroupName(), groupLibraries);
                }
            }

            return groupLibraryMap;
        }

        /**
         * Reads all entries for the current user from the database named by the user manager;
         * isPartial is passed straight through.
         */
        private static List<UserLibraryInfo> loadUserLibraries(Context ctx, boolean isPartial) {
            return OrmUserLibraryDatabaseManager.getInstance(ctx, AppContext.getInstance().getUserManager().getDatabaseName())
                    .getAllUserLibraryInfoItems(isPartial, UserUtils.getUserId(ctx));
        }

        /**
         * Converts each server item to a UserLibraryInfo on a fresh single-thread executor, writes
         * them all to the database in one update, clears matching read flags, and reports true to
         * the callback.
         */
        private static void saveLibraryFromServer(GetMagazineLibraryCore magazineLibraryCore,
                                                  final Context ctx, AsyncJob.AsyncResultAction<Boolean> callback) {
            ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
            // Assigning the new job to syncTask lets the next fetchLibrary cancel this save.
            syncTask = new AsyncJob.AsyncJobBuilder<Boolean>()
                    .doInBackground(new AsyncJob.AsyncAction() {
                        // Field of this one action object, cleared at the start of saveAll so each
                        // run begins empty.
                        List<UserLibraryInfo> pendingInfos = new ArrayList<>();

                        @Override
                        public Object doAsync() {
                            return saveAll();
                        }

                        public Boolean saveAll() {
                            pendingInfos.clear();
                            List<GetMagazineLibraryInfo> serverInfos =
                                    magazineLibraryCore.getData().getList();
                            List<String> issueCodes = new ArrayList<>();

                            for (GetMagazineLibraryInfo serverInfo : serverInfos) {
                                UserLibraryInfo libraryInfo = new UserLibraryInfo(serverInfo);
                                // Item types are compared ignoring case. Audio items must have an
                                // audio user record; when findOrCreate returns null the item is
                                // dropped from both the update and the read-flag list.
                                if (libraryInfo.getItemType().equalsIgnoreCase("Audio")) {
                                    ObAudioUserData audioUserData = ObAudioUserData.findOrCreate(
                                            ServiceManager.getInstance().getSessionManager().getSession().getAudioAccount().getUserId(),
                                            libraryInfo.getAudioRetrieveLibraryInfo(), ctx);
                                    if (audioUserData == null) {
                                        continue;
                                    }

                                    // The audio record's recent read date is copied onto the
                                    // library entry, and the audio record is saved before the
                                    // batch update.
                                    libraryInfo.setRecentReadDate(audioUserData.getRecentReadDate());
                                    audioUserData.save(ctx);
                                } else if (libraryInfo.getItemType().equalsIgnoreCase("WriterBook")) {
                                    // WriterBook entries are first deleted from the database, then
                                    // still queued below with every other item.
                                    libraryInfo.deleteFromDatabase(ctx, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey());
                                }

                                pendingInfos.add(libraryInfo);
                                issueCodes.add(serverInfo.getCode());
                            }

                            OrmUserLibraryDatabaseManager.getInstance(ctx, ServiceManager.getInstance().getSessionManager().getSession().getStorageKey())
                                    .updateUserLibraryInfosFromServer(pendingInfos);
                            // Read flags are cleared only after the database update, so
                            // updateReadedUserLibraryInfo works on the freshly written rows.
                            LibraryHelper.clearReadFlags(issueCodes, ctx);
                            return true;
                        }
                    }).doWhenFinished(callback)
                    .withExecutor(saveExecutor).create();
            syncTask.start();
            saveExecutor.shutdown();
        }

        /**
         * For every server code that still has a flag in the read preferences, removes the flag
         * and records Dimens.current() for that code in the user library database.
         */
        private static void clearReadFlags(List<String> issueCodes, Context ctx) {
            SharedPreferences prefs = PreferenceHelper.getReadPreferences(ctx);
            // An empty read-preference store skips the loop and the database lookup entirely.
            if (prefs.getAll().size() != 0) {
                OrmUserLibraryDatabaseManager dbManager = OrmUserLibraryDatabaseManager.getInstance(ctx,
                        AppContext.getInstance().getUserManager().getDatabaseName());

                for (String code : issueCodes) {
                    if (prefs.contains(code)) {
                        // apply writes asynchronously, and each code gets its own edit, so
                        // removals are not batched.
                        prefs.edit().remove(code).apply();
                        dbManager.updateReadedUserLibraryInfo(code, Dimens.current());
                    }
                }
            }
        }
    }
}
