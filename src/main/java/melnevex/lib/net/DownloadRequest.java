/*
 * Each request is tied to one issue and one account key. getResult reads the saved record from the
 * account's issue folder and parses it as UTF-8 JSON into EpubInfo. createDownloader aims a
 * BookDownloader at book.zip under EpubInfoPacker's base folder.
 */
package melnevex.lib.net;

import org.json.JSONObject;

import java.io.File;

import melnevex.lib.FileUtils;
import melnevex.lib.data.EpubInfo;
import melnevex.lib.data.EpubInfoPacker;
import melnevex.lib.ui.download.event.DownloadEvent;

/** A book of the account: its stored download record, and a downloader for it. */
public class DownloadRequest {
    private final DownloadEvent issue;
    private final String account;

    public DownloadRequest(DownloadEvent issue, String account) {
        this.issue = issue;
        this.account = account;
    }

    /** The record saved as epInfo.ob when the book was unpacked, or null. */
    public Result<EpubInfo> getResult() {
        byte[] data = FileUtils.readFile(new File(FileUtils.getIssueDir(issue, account), "epInfo.ob"), true, false);
        try {
            // A missing file gives null, and any read or parse failure is also turned into null,
            // so callers see a single "nothing stored" case.
            return data == null ? null : new Result<EpubInfo>(new EpubInfo(new JSONObject(new String(data, "UTF-8"))));
        } catch (Exception e) {
            return null;
        }
    }

    /** A downloader of the book's zip into its folder. */
    public BookDownloader createDownloader(Result<EpubInfo> stored) {
        return new BookDownloader(issue, new File(new EpubInfoPacker(issue).getBaseDir(), "book.zip"));
    }
}
