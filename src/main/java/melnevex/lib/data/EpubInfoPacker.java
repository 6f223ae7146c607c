/*
 * Bundles the issue being opened with its EpubInfo, which stays null until setEpubInfo is called.
 * The folder is worked out on every call from StorageManager's current root and the issue, so it
 * follows the root if the root changes.
 */
package melnevex.lib.data;

import java.io.File;

import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.util.IssuePaths;
import melnevex.lib.v3.util.StorageManager;

/** An EPUB book being opened: its issue, its download record and its folder. */
public class EpubInfoPacker {
    private final DownloadEvent issue;
    private EpubInfo epubInfo;

    public EpubInfoPacker(DownloadEvent issue) {
        this.issue = issue;
    }

    public DownloadEvent getMagazineIssueInfo() {
        return issue;
    }

    public EpubInfo getEpubInfo() {
        return epubInfo;
    }

    public void setEpubInfo(EpubInfo epubInfo) {
        this.epubInfo = epubInfo;
    }

    /** The book's folder: the pages under source/, and the reader's targetFolder. */
    public File getDir() {
        return IssuePaths.getIssueDir(StorageManager.getRootDir(), issue);
    }

    /** Where the downloaded zip, the unpacked book.epub and book.ob are. */
    public File getBaseDir() {
        // The same folder as getDir().
        return getDir();
    }
}
