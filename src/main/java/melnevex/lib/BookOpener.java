/*
 * Opens an EPUB issue for reading, and downloads and prepares it first when the local store has no
 * finished copy. start() asks StorageManager to confirm. On proceed it builds an EpubInfoPacker,
 * and checkStore() then chooses one of three paths: download, extract, or read the stored book. A
 * finished download posts prepareBook() to the TaskQueue handler. prepareBook() unzips the
 * archive, writes each resource under a "source" folder, re-encrypts the EPUB into book.ob, saves
 * the info and calls finishOpen(), which launches EPUBActivity for a marked item. The stopped
 * flag, set by stop() and read between these steps, cuts the work short from another thread.
 */
package melnevex.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.epub.EpubWriter;

import melnevex.lib.data.EpubInfo;
import melnevex.lib.data.EpubInfoPacker;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.app.AppContext;
import melnevex.lib.net.BookDownloader;
import melnevex.lib.net.DownloadRequest;
import melnevex.lib.net.Refresh;
import melnevex.lib.net.Response;
import melnevex.lib.net.ResponseCallback;
import melnevex.lib.net.Result;
import melnevex.lib.net.source.DataSource;
import melnevex.lib.task.RunnableTask;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.dialog.AlertDialogs;
import melnevex.lib.ui.download.DownloadCallback;
import melnevex.lib.ui.callback.FinishListener;
import melnevex.lib.ui.download.ProgressListener;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.ui.download.event.StateChangeListener;
import melnevex.lib.v3.util.StorageManager;

public class BookOpener extends DownloadItem
        implements DataSource, ProgressListener
{

    /**
     * Download event shown as this item's progress view; its cover and content sizes and its
     * downloaded flags are updated as the book moves through download and extraction.
     */
    private DownloadEvent issue;

    /**
     * Phase recorded in bookState: downloadBook sets Downloading, prepareBook sets Extracting, and
     * stop() resets it to Blank.
     */
    public enum State
    {
        Blank, Downloading, Extracting, Complete
    }

    public State bookState = State.Blank;
    private BookDownloader downloader;
    private Activity activity;
    private FinishListener listener;
    private EpubInfoPacker infoPacker;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the opener must be
     * built on a thread that has one; prepareBook uses it to post the re-queue back to that
     * thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Set by stop() and never cleared, so a stopped opener never opens its book; resolveAlternate
     * gives a fresh instance whose flag is false.
     */
    private boolean stopped;

    public BookOpener(Activity activity, DownloadEvent issue, FinishListener listener)
    {
        this.activity = activity;
        this.issue = issue;
        this.listener = listener;
    }

    @Override
    public DownloadEvent getProgressView()
    {
        return issue;
    }


    @Override
    public PListInfo getPListInfo()
    {
        return null;
    }

    @Override
    public List<ThumbnailInfo> getThumbnails()
    {
        return null;
    }

    @Override
    public List<PageInfo> getPages()
    {
        return null;
    }

    @Override
    public int getPageCount()
    {
        return 0;
    }

    @Override
    public Map<Integer, PageInfo> getPageMap()
    {
        return null;
    }

    @Override
    public boolean isReady()
    {
        return false;
    }

    @Override
    public boolean isDownloading()
    {
        // downloader is nulled after each response and by stop(), so this reports false once the
        // download has answered or was cancelled.
        return downloader == null ? false : downloader.isRunning();
    }

    @Override
    public boolean canCancel()
    {
        return true;
    }

    @Override
    public void setStateChangeListener(StateChangeListener stateListener)
    {
    }

    @Override
    public void stop()
    {
        // stopped is set before the download is cancelled, so a finishOpen already running on the
        // task thread sees it at its next check.
        setState(DownloadState.Stopped);
        stopped = true;
        if (downloader != null)
        {
            downloader.cancel();
            downloader = null;
        }
        // Clearing opened makes a later resume() do nothing.
        this.opened = false;
        bookState = State.Blank;
    }

    @Override
    public void resume()
    {
        // opened is true only after a marked finishOpen got as far as launching the reader;
        // resume=true keeps notifyCompletion from firing a second time.
        if (opened)
        {
            finishOpen(infoPacker, book, true);
        }

    }

    @Override
    public int getProgress()
    {
        return 0;
    }

    @Override
    public int getMaxProgress()
    {
        return 0;
    }

    @Override
    public void start()
    {
        // cancelled acts as a run-once guard: both start() and markDone() set it, so calling
        // start() after either one throws.
        if (cancelled)
        {
            throw new IllegalStateException("Don't start this object many time time");
        }
        cancelled = true;
        setState(DownloadState.Prepare);
        // The confirm step answers through exactly one of the three callbacks below; only
        // onProceed goes on to the store check.
        StorageManager.getInstance().confirmAndDelete(getProgressView(), new DownloadCallback()
        {
            @Override
            public void onCancel()
            {
                if (listener != null)
                {
                    listener.onAbort();
                }
                // On cancel the issue is dropped from storage, and the item then reports
                // completion so the queue can move on.
                StorageManager.getInstance().removeMatchingIssue(issue);
                notifyCompletion();
            }

            @Override
            public void onProceed()
            {
                setState(DownloadState.CheckStore);
                // checkStore posts its extract or open work to this TaskQueue handler, so it must
                // be set before checkStore runs.
                handler = TaskQueue.getInstance().getHandler();
                infoPacker = new EpubInfoPacker(issue);
                checkStore();
            }

            @Override
            public void onPauseDownloads()
            {
                setState(DownloadState.CheckStore);
                // Pausing leaves this item in CheckStore state without checking the store; the
                // listener is told the open was aborted.
                DownloadManager.getInstance().pauseAll();
                if (listener != null)
                {
                    listener.onAbort();
                }
            }
        });

    }

    @Override
    public boolean canStart()
    {
        return true;
    }

    @Override
    public void markDone()
    {
        // Opens straight away on the calling thread, and only from a record that is already
        // complete. finishOpen is not called, so neither notifyCompletion nor the issue JSON write
        // happens on this path.
        super.markDone();
        cancelled = true;
        handler = TaskQueue.getInstance().getHandler();
        infoPacker = new EpubInfoPacker(issue);
        Result<EpubInfo> result = AppContext.getInstance().getEpubStore().getRequest(infoPacker.getMagazineIssueInfo()).getResult();

        // A null result means the store holds no record for this issue.
        if (result != null)
        {
            final EpubInfo info = result.get();
            infoPacker.setEpubInfo(info);
            if (info.isComplete())
            {
                this.book = readBook(infoPacker);
                if (book == null)
                {
                    if (listener != null)
                    {
                        listener.onAbort();
                    }
                    Toast.makeText(activity, "There was an error on this EPUB file. Contact support for more information", Toast.LENGTH_SHORT).show();
                    return;
                } else
                {
                    Intent intent = new Intent(activity, EPUBActivity.class);
                    intent.putExtra("targetFolder", infoPacker.getDir().getPath());
                    intent.putExtra("isJuststart", true);
                    activity.startActivity(intent);
                    return;
                }
            }
        }
        // Reached when there is no record, or the record is not complete.
        AlertDialogs.show(activity, false, "Open Fail", "This book not reedy to open offline mode", "Done", null, true, true, null, null);

    }

    @Override
    public void onExtracted()
    {
    }

    @Override
    public void setCoverProgress(int progress)
    {
        // Progress is scaled down by 1000, e.g. 250000 becomes 250. The content size copies the
        // issue's cover percent, against the content maximum of 100 set in setMaxCoverProgress.
        issue.setCurrentCoverSize(progress / 1000);
        issue.setCurrentContentSize(issue.getCurrentCoverPercent());
    }

    @Override
    public void setMaxCoverProgress(int max)
    {
        issue.setMaxCoverSize(max / 1000);
        issue.setMaxContentSize(100);
    }

    /**
     * The copy keeps opened, the mark and downloadListener, but not the book, the packer or the
     * downloader. Its bookState is Blank and its stopped is false.
     */
    @Override
    public DownloadItem resolveAlternate()
    {
        BookOpener copy = new BookOpener(activity, issue, listener);
        copy.opened = opened;
        copy.setMarked(getMarked());
        copy.downloadListener = downloadListener;
        return copy;
    }

    private void checkStore()
    {
        // The three outcomes are: no record or an incomplete one leads to a download; a complete
        // but unextracted record runs prepareBook on the handler; a complete, extracted record
        // reads book.ob and calls finishOpen on the handler.
        DownloadRequest request = AppContext
                .getInstance().getEpubStore().getRequest(infoPacker.getMagazineIssueInfo());
        Result<EpubInfo> result = request.getResult();

        if (result == null)
        {
            downloadBook(request);
        } else
        {
            EpubInfo epubInfo = result.get();
            infoPacker.setEpubInfo(epubInfo);

            if (!epubInfo.isComplete())
            {
                downloadBook(request);
            } else
            {
                Log.d("epub", "isExtracted = " + epubInfo.isExtracted());
                if (!epubInfo.isExtracted())
                {
                    extractTask = new RunnableTask()
                    {
                        @Override
                        public void run()
                        {
                            prepareBook(infoPacker);
                        }
                    };
                    handler.post(extractTask);
                } else
                {
                    openTask = new RunnableTask()
                    {
                        @Override
                        public void run()
                        {
                            // book is assigned here and assigned again inside finishOpen for a
                            // marked item.
                            book = readBook(infoPacker);
                            finishOpen(infoPacker, book, false);
                        }
                    };
                    handler.post(openTask);
                }
            }
        }
    }

    private Book readBook(EpubInfoPacker packer)
    {
        Book book = null;
        EpubInfo epubInfo = packer.getEpubInfo();
        new File(epubInfo.getFilePath());
        // book.ob in the base dir is the copy that prepareBook wrote through
        // getOutputCipher(false); the matching getInputCipher(false) decrypts it here.
        File epbFile = new File(packer.getBaseDir(), "book.ob");

        try (InputStream in = new FileInputStream(epbFile))
        {
            CipherInputStream cipherIn = new CipherInputStream((in),
                    FileUtils.getInputCipher(false));
            EpubReader er = new EpubReader();
            book = er.readEpub(cipherIn);
            fixSpineTitles(book);
        } catch (Exception e)
        {
            e.printStackTrace();
            book = null;
        }
        return book;
    }


    /**
     * Unzips the archive at epubInfo's file path into the base dir, then parses the plain book.ob
     * that unzipEpub renamed from book.epub. Returns null if the unzip fails or parsing throws.
     */
    private Book unpackBook(EpubInfoPacker packer)
    {
        EpubInfo epubInfo = packer.getEpubInfo();
        File epubFile = new File(epubInfo.getFilePath());
        boolean unzipped = unzipEpub(epubFile, packer);

        if (unzipped)
        {
            File epbFile = new File(packer.getBaseDir(), "book.ob");
            try
            {
                InputStream in = new FileInputStream(epbFile);
                EpubReader er = new EpubReader();
                Book book = er.readEpub(in);
                in.close();
                // After parsing, the plain copy is deleted; prepareBook later writes the encrypted
                // book.ob under the same name.
                epbFile.delete();
                return book;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    private String stripExtension(String resourceId)
    {
        // Cuts at the last dot: "chapter1.xhtml" becomes "chapter1", "a.b.c" becomes "a.b", and an
        // id with no dot is unchanged.
        if (resourceId.contains("."))
        {
            return resourceId.substring(0, resourceId.lastIndexOf("."));
        }
        return resourceId;
    }

    /**
     * Treats the top-level TOC as naming the last spine items. For example, 7 spine items and 5
     * TOC entries give offset 2: spine items 1 and 2 take their resource id without extension, and
     * items 3 to 7 take TOC titles 0 to 4. A longer TOC gives a negative offset, so every spine
     * item takes a TOC title in order and the extra entries go unused; tocIndex never runs past
     * the list.
     */
    private void fixSpineTitles(Book book)
    {
        List<SpineReference> spineReferences = book.getSpine().getSpineReferences();
        List<TOCReference> tocReferences = book.getTableOfContents().getTocReferences();
        int offset = spineReferences.size() - tocReferences.size();
        int tocIndex = 0;
        int spineIndex = 0;
        for (SpineReference spineReference : spineReferences)
        {
            if (spineIndex < offset)
            {
                spineReference.getResource().setTitle(stripExtension(spineReference.getResourceId()));
                spineIndex++;
            } else
            {
                spineReference.getResource().setTitle(tocReferences.get(tocIndex).getTitle());
                tocIndex++;
            }
        }
    }

    /**
     * Set true only on the marked path of finishOpen, once the reader is about to launch.
     */
    private boolean opened;
    public Book book;
    private Handler handler;
    /**
     * openTask and extractTask hold the last runnable posted to handler for each path.
     */
    private RunnableTask openTask;
    private RunnableTask extractTask;

    @Override
    public Book getBook()
    {
        return this.book;
    }

    /**
     * Sets state Finished even when the open was stopped. stopped is checked again before each
     * visible step, so a stop() arriving during the work here still keeps the book from opening.
     */
    private void finishOpen(EpubInfoPacker packer, Book epub, boolean resume)
    {
        setState(DownloadState.Finished);

        if (stopped)
        {
            return;
        }

        // A marked open notifies the listener below, once the book is ready to show.
        if (listener != null && !getMarked())
        {
            listener.onFinish(getProgressView());
        }

        if (getMarked())
        {
            if (stopped) // stopped meanwhile, don't open the book
            {
                return;
            }

            // On resume the same stored book is passed back in, so this assignment leaves it
            // unchanged.
            this.book = epub;

            if (book == null)
            {
                Toast.makeText(activity, "There was an error on this EPUB file. Contact support for more information", Toast.LENGTH_SHORT).show();
                return;
            }


            Intent intent = new Intent(activity, EPUBActivity.class);
            // targetFolder is packer.getDir(), the folder whose "source" subfolder writeResources
            // filled.
            intent.putExtra("targetFolder", packer.getDir().getPath());
            intent.putExtra("isJuststart", true);

            // This write happens before the last stopped check, so the issue JSON is saved even
            // if the open is then stopped.
            FileUtils.writeFile(new File(FileUtils.getIssueDir(
                    packer.getMagazineIssueInfo(),
                    AppContext.getInstance().getEpubStore().getAccount()), "information_issue.ob"),
                    packer.getMagazineIssueInfo().parseToJson().toString().getBytes(), false, false);

            if (stopped)
            {
                return;
            }

            issue.setIsDownloadedCover(true);
            issue.setIsDownloadedContent(true);

            // Once opened is true, resume() can replay this marked path.
            opened = true;
            if (listener != null)
            {
                listener.onFinish(getProgressView());
            }

            if (activity != null)
            {
                activity.startActivity(intent);
            }
            if (downloadListener != null)
            {
                downloadListener.onDownloadEvent(issue);
            }

            // Completion is reported only on the first open, both here and for unmarked items
            // below, never on resume.
            if (!resume)
            {
                notifyCompletion();
            }
        } else if (!resume)
        {
            notifyCompletion();
        }
    }

    private void prepareBook(EpubInfoPacker packer)
    {
        // Runs on the TaskQueue handler, posted from checkStore or from a successful download.
        bookState = State.Extracting;
        setState(DownloadState.Extract_EPUB);
        book = unpackBook(packer);
        if (book != null)
        {
            try
            {
                // If writeResources fails, control leaves the try and reaches the error handling
                // below; if epubInfo is null, the method returns without calling finishOpen and
                // without showing an error.
                if (writeResources(packer.getDir(), book))
                {
                    fixSpineTitles(book);
                    EpubInfo epubInfo = packer.getEpubInfo();
                    if (epubInfo != null)
                    {
                        for (Resource r1 : book.getResources().getAll())
                        {
                            if (r1.getId().contains("ncx"))
                            {
                                Log.d("ncx", "skip");
                            }
                        }

                        // book.zip is removed, and the parsed book is written back encrypted as
                        // book.ob, which readBook decrypts on later opens.
                        new File(packer.getBaseDir(), "book.zip").delete();
                        File epbFile = new File(packer.getBaseDir(), "book.ob");
                        CipherOutputStream cipherOut = new CipherOutputStream((new FileOutputStream(epbFile)),
                                FileUtils.getOutputCipher(false));
                        EpubWriter epw = new EpubWriter();
                        epw.write(book, cipherOut);

                        // Marking the info extracted and complete and saving it means the next
                        // checkStore or markDone takes the read path instead of downloading again.
                        epubInfo.extracted();
                        epubInfo.complete();
                        writeInfo(packer);

                        finishOpen(packer, book, false);

                    }
                    return;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Reached when unpacking returns null, writing resources fails, or any step throws. The
        // item is then re-inserted into DownloadManager on the constructing thread through
        // mainHandler.
        Toast.makeText(activity, "The problem occurred while open a book.Please contact support", Toast.LENGTH_LONG).show();
        if (listener != null)
        {
            listener.onAbort();
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                DownloadManager.getInstance().insertItem(BookOpener.this, true);
            }
        });
    }

    private void writeInfo(EpubInfoPacker packer)
    {
        // The EpubInfo is saved as JSON in epInfo.ob, inside the issue directory for the store's
        // current account.
        String s = packer.getEpubInfo().parseToJson().toString();
        File file = new File(
                FileUtils.getIssueDir(packer.getMagazineIssueInfo(), AppContext.getInstance()
                                .getEpubStore().getAccount()),
                "epInfo.ob");
        FileUtils.saveFile(file, s.getBytes(), false);

    }

    /**
     * Returns true only if extraction and the rename get through without an exception. The
     * password is applied only when zipFile.isEncrypted() returns true.
     */
    private boolean unzipEpub(File epubFile, EpubInfoPacker packer)
    {
        EpubInfo epubInfo = packer.getEpubInfo();
        // The password is built from the info's getPP and getPS values.
        String password = FileUtils.buildPassword(epubInfo.getPP(), epubInfo.getPS());
        try
        {
            ZipFile zipFile = new ZipFile(epubFile);


            if (zipFile.isEncrypted())
            {
                zipFile.setPassword(password);
            }

            File targetFile = packer.getBaseDir();
            if (!targetFile.exists())
            {
                // mkdir creates only the last level, so the parent of the base dir must already
                // exist.
                targetFile.mkdir();
            }
            zipFile.extractAll(targetFile.getPath());
            // The result of renameTo is ignored; if book.epub was not in the archive, unpackBook's
            // read of book.ob throws and it returns null.
            new File(targetFile, "book.epub").renameTo(new File(targetFile, "book.ob"));


            return true;
        } catch (ZipException u)
        {
            u.printStackTrace();
        } catch (Exception u)
        {
            u.printStackTrace();
        }
        return false;
    }

    private void downloadBook(DownloadRequest request)
    {
        bookState = State.Downloading;
        setState(DownloadState.LoadPage);
        // The downloader is built from the store's current result, which is null when no record
        // exists or incomplete when one does.
        downloader = request.createDownloader(request.getResult());
        downloader.setCallback(new ResponseCallback<EpubInfo>()
        {
            @Override
            public void onResponse(final Response<EpubInfo> result)
            {
                // On success the returned info replaces the packer's info, prepareBook runs on the
                // task handler, and onExtracted then runs on the UI thread.
                if (result.isSuccess())
                {
                    issue.setIsDownloadedCover(true);
                    infoPacker.setEpubInfo(result.getData());


                    extractTask = new RunnableTask()
                    {
                        @Override
                        public void run()
                        {
                            prepareBook(infoPacker);
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    onExtracted();
                                }
                            });
                        }
                    };

                    handler.post(extractTask);

                } else
                {
                    // On failure the message is shown, the state becomes Failed, and the item is
                    // re-inserted into DownloadManager.
                    Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
                    setState(DownloadState.Failed);
                    DownloadManager.getInstance().insertItem(BookOpener.this, true);
                }

                // Cleared for both outcomes, so isDownloading turns false and a later stop() skips
                // cancel.
                downloader = null;
            }

            @Override
            public void onProgress(double d)
            {
            }

            @Override
            public void onRefresh(EpubInfo epubInfo, Refresh.Type refreshType)
            {
            }
        });

        // Download progress then reaches setCoverProgress and setMaxCoverProgress on this object.
        downloader.setProgressListener(this);

        downloader.start(activity);
    }

    // Writes every resource below "source", html files get the ".ob" extension
    private boolean writeResources(File targetFile, Book book)
    {
        if (!targetFile.exists())
        {
            targetFile.mkdir();
        }
        File sourceDir = new File(targetFile, "source");
        if (!sourceDir.exists())
        {
            sourceDir.mkdir();
        }


        book.getResources().size();
        Collection<Resource> resources = book.getResources().getAll();
        book.getTableOfContents().getTocReferences();


        int k = 0;
        int total = resources.size();
        this.issue.setMaxContentSize(100);
        for (Resource r : resources)
        {
            boolean needCreateSub = true;
            String s = r.getHref();
            File hrefFile = new File(s);
            // The href's parent is tested as a path of its own, relative to the working directory
            // and not under sourceDir; when that parent is absent, or the href has none, mkdirs
            // runs below.
            needCreateSub = !(hrefFile.getParentFile() != null
                    && hrefFile.getParentFile().exists());

            if (s == null)
            {
                return false;
            }

            boolean isHtml = false;

            try
            {
                if (Dimens.hasExtension(s, "html"))
                {
                    s = Dimens.replaceExtension(s, "ob");
                    isHtml = true;
                } else if (s.contains(".css"))
                {
                    // CSS progress is set from the count before this resource is written. Integer
                    // division gives, e.g., 3 of 8 done as 37; with no resources the loop never
                    // divides.
                    issue.setCurrentContentSize(k * 100 / total);
                    isHtml = false;
                } else
                {
                    isHtml = false;
                }

                // The href is appended to sourceDir's file Uri and then read back as a filesystem
                // path.
                Uri uri = Uri.fromFile(sourceDir).buildUpon().appendPath(s)
                        .build();

                File resourceFile = new File(uri.getPath());

                // A resource whose canonical path is outside sourceDir, such as "../x.css", fails
                // the whole write.
                if (!isInsideDir(sourceDir, resourceFile))
                {
                    return false;
                }

                if (needCreateSub)
                {
                    resourceFile.getParentFile().mkdirs();
                }

                // A failed write stops the loop and returns false; files already written stay on
                // disk.
                if (!FileUtils.writeFile(resourceFile, r.getData(), isHtml, false))
                {
                    return false;
                }
            } catch (Exception e)
            {
                System.out.println("error write file ");
                return false;
            }
            k++;
            issue.setCurrentContentSize(k * 100 / total);
        }
        // The content is marked downloaded only after every resource has been written.
        issue.setIsDownloadedContent(true);
        return true;
    }

    private boolean isInsideDir(File dir, File file) throws IOException
    {
        // Canonical paths resolve ".." and symbolic links. The trailing separator keeps
        // "/a/source2/x" from matching base "/a/source", and means sourceDir itself does not count
        // as inside.
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }


}
