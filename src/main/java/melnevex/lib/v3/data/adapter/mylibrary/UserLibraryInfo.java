/*
 * Represents one item in a user's library (magazine, newspaper, book, audio or writer book) as an
 * ORMLite row keyed by issueCode. It can be built from a local MagazineIssueInfo, possibly as a
 * sample, or from a GetMagazineLibraryInfo server record. Each constructor first applies the same
 * defaults: placeholder timestamps, revisions of -404 and a queue status of None. It then copies
 * fields and derives both the itemType string and the numeric magazineIssueType. The string drives
 * the is*Type checks and grouping, while the number drives title formatting and getKind.
 * saveToDatabase and deleteFromDatabase write the row through the per-user database manager picked
 * by uniqueID.
 */
package melnevex.lib.v3.data.adapter.mylibrary;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import melnevex.lib.DateUtils;
import melnevex.lib.Dimens;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MagazineIssueInfoReaderCore;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.audio.AudioRetrieveLibraryInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueStatus;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.ui.download.event.DownloadEvent;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "UserLibraryInfo")
public class UserLibraryInfo
        extends MagazineIssueInfoReaderCore
        implements Serializable, Comparable<UserLibraryInfo>, DownloadEvent {

    /**
     * The is*Type checks compare itemType against these constants without regard to case, whereas
     * canHaveGroup compares against the literal strings with exact case.
     */
    public final static String TYPE_MAGAZINE = "Magazine";
    public final static String TYPE_NEWSPAPER = "Newspaper";
    public final static String TYPE_BOOK = "Book";
    public final static String TYPE_AUDIO = "Audio";
    public final static String TYPE_WRITER_BOOK = "WriterBook";

    @DatabaseField
    private String hash;
    @DatabaseField
    private int duration;
    @DatabaseField
    private String narrator;
    /**
     * Primary key of the row, so createOrUpdate and delete find the existing row by this code and
     * compareTo orders items by it.
     */
    @DatabaseField(id = true)
    private String issueCode;
    @DatabaseField
    private String magazineCode;
    @DatabaseField
    private String magazineName;
    @DatabaseField
    private String name;
    @DatabaseField
    private String author;
    @DatabaseField
    private String issueDate;
    @DatabaseField
    private String bookSeriesCode;
    @DatabaseField
    private String bookSeriesName;
    @DatabaseField
    private int bookSeriesOrder;
    @DatabaseField
    private int fileSize;
    @DatabaseField
    private String coverUrl;
    @DatabaseField
    private String coverPath;
    @DatabaseField
    private String purchaseDate;
    @DatabaseField
    private String displayTitleReader;
    @DatabaseField
    private boolean isRemove;
    /**
     * Holds -404 from every constructor until a real revision is copied in or set, so -404 marks
     * an unknown revision.
     */
    @DatabaseField
    private int contentRevision;
    @DatabaseField
    private boolean isComplete;
    @DatabaseField
    private String itemType;
    @DatabaseField
    private boolean isEpubFormat;
    @DatabaseField
    private boolean isSample;
    @DatabaseField
    private boolean isMatureContent;
    @DatabaseField
    private int readDirection;

    /**
     * Starts at -404 like contentRevision and changes only through setOldContentRevision.
     */
    @DatabaseField
    private int oldContentRevision;
    @DatabaseField
    private String downloadQueueTimeStamp;
    @DatabaseField
    private int downloadQueueProgress;
    /**
     * Stored as the int value of a DownloadQueueStatus so it can be persisted;
     * getDownloadQueueStatus turns it back into the enum.
     */
    @DatabaseField
    private int downloadQueueStatus;

    @DatabaseField
    private boolean mustUpdateToServer;
    @DatabaseField
    private String timeStamp;
    @DatabaseField
    private String recentReadDate;
    @DatabaseField
    private int interactiveSize;
    /**
     * Numeric kind derived in the server constructor: 0 for magazine or newspaper, 1 for book, 3
     * for audio, and 1 for anything else.
     */
    @DatabaseField
    private int magazineIssueType;

    private GetMagazineLibraryInfo libraryInfo;

    /**
     * ORMLite builds rows through this no-arg constructor before filling the column fields, so the
     * defaults here survive only for columns that hold no value.
     */
    public UserLibraryInfo() {
        super();
        isSample = false;
        isEpubFormat = false;
        readDirection = 0;
        mustUpdateToServer = false;
        timeStamp = dummyTimeStamp;
        isRemove = false;
        oldContentRevision = -404;
        contentRevision = -404;
        recentReadDate = dummyTimeStamp;
        downloadQueueTimeStamp = dummyTimeStamp;
        downloadQueueProgress = 0;
        downloadQueueStatus = DownloadQueueStatus.None.getValue();
    }

    /**
     * Copies a locally known issue; the isSample flag forces the item to be treated as a book.
     */
    public UserLibraryInfo(MagazineIssueInfo issue, boolean isSample) {
        super();

        // Overwritten further down with the isSample parameter; the early assignment only keeps
        // the default block identical to the other constructors.
        this.isSample = false;
        isEpubFormat = false;
        readDirection = 0;
        mustUpdateToServer = false;
        timeStamp = dummyTimeStamp;
        isRemove = false;
        oldContentRevision = -404;
        contentRevision = -404;
        recentReadDate = dummyTimeStamp;
        downloadQueueTimeStamp = dummyTimeStamp;
        downloadQueueProgress = 0;
        downloadQueueStatus = DownloadQueueStatus.None.getValue();

        this.name = issue.getName();
        this.magazineName = issue.getMagazineName();
        this.issueCode = issue.getIssueCode();
        this.author = issue.getAuthor();
        this.magazineCode = issue.getHeadCode();
        this.displayTitleReader = issue.getDisplayTitleReader();
        this.isSample = isSample;
        this.isEpubFormat = issue.isEpubFormat();
        this.isRemove = issue.isRemove();
        this.purchaseDate = Dimens.getCurrentDateString();
        this.contentRevision = issue.getContentRevision();
        this.coverUrl = issue.getCoverUrl();
        this.coverPath = "";
        this.isComplete = issue.isCompleteInfo();
        // A sample is always stored as a Book with type 1, whatever kind the issue itself has.
        if (isSample) {
            this.itemType = TYPE_BOOK;
            this.magazineIssueType = 1;
        } else {
            // Only issue type 1 becomes Book; every other value, such as 0 or 3, is stored as
            // Magazine while magazineIssueType keeps the original number.
            this.itemType = issue.getMagazineIssueType() == 1 ? TYPE_BOOK : TYPE_MAGAZINE;
            this.magazineIssueType = issue.getMagazineIssueType();
        }

        this.readDirection = issue.getReadDirection();
        this.isMatureContent = false;
    }

    /**
     * Builds the row from a server library record and keeps that record in libraryInfo for later
     * title fallbacks.
     */
    public UserLibraryInfo(GetMagazineLibraryInfo info) {
        super();

        isSample = false;
        isEpubFormat = false;
        readDirection = 0;
        mustUpdateToServer = false;
        timeStamp = dummyTimeStamp;
        isRemove = false;
        oldContentRevision = -404;
        contentRevision = -404;
        recentReadDate = dummyTimeStamp;
        downloadQueueTimeStamp = dummyTimeStamp;
        downloadQueueProgress = 0;
        downloadQueueStatus = DownloadQueueStatus.None.getValue();

        this.libraryInfo = info;
        this.name = libraryInfo.getName();
        this.magazineName = libraryInfo.getDisplayName();
        this.issueCode = libraryInfo.getCode();

        // Without a head code the display name serves as the magazine code, so grouping still has
        // a key.
        if (libraryInfo.getHeadCode() != null) {
            this.magazineCode = libraryInfo.getHeadCode();
        } else {
            this.magazineCode = libraryInfo.getDisplayName();
        }

        // Maps the server item type to a number without regard to case: "book" gives 1,
        // "Newspaper" gives 0, "AUDIO" gives 3, and "WriterBook" falls through to 1.
        this.magazineIssueType = (this.libraryInfo.getItemType().equalsIgnoreCase(UserLibraryInfo.TYPE_BOOK)) ? 1
                : (this.libraryInfo.getItemType().equalsIgnoreCase(UserLibraryInfo.TYPE_MAGAZINE) || this.libraryInfo.getItemType().equalsIgnoreCase(UserLibraryInfo.TYPE_NEWSPAPER)) ? 0
                : this.libraryInfo.getItemType().equalsIgnoreCase(UserLibraryInfo.TYPE_AUDIO) ? 3
                        : 1;
        // Magazines and newspapers (type 0) get a title like "Daily News | Issue 12". All other
        // types use the display name alone.
        this.displayTitleReader = (getMagazineIssueType() == 0) ? libraryInfo.getDisplayName() + " | " + libraryInfo.getName() : libraryInfo.getDisplayName();
        this.isSample = false;
        // Counts as EPUB only when the default format equals "epub" in any case; a null format
        // means false.
        this.isEpubFormat = libraryInfo.getDefaultFormat() == null ? false :
                libraryInfo.getDefaultFormat().equalsIgnoreCase("epub");
        this.isRemove = libraryInfo.isRemove();
        this.purchaseDate = libraryInfo.getPurchaseDate();
        this.issueDate = libraryInfo.getIssueDate();
        this.contentRevision = libraryInfo.getContentRevision();
        this.coverUrl = libraryInfo.getCoverUrl();
        this.coverPath = "";
        this.isComplete = false;
        this.itemType = libraryInfo.getItemType();
        this.hash = libraryInfo.getHash();
        this.bookSeriesName = libraryInfo.getBookSeriesName();
        this.bookSeriesCode = libraryInfo.getBookSeriesCode();
        this.author = libraryInfo.getAuthor();
        this.readDirection = libraryInfo.getReadDirection();
        this.narrator = libraryInfo.getNarrator();
        this.duration = libraryInfo.getDuration();
        // Assigns the series code and name a second time with the same getters, so the result
        // matches the earlier assignments.
        this.bookSeriesCode = libraryInfo.getBookSeriesCode();
        this.bookSeriesName = libraryInfo.getBookSeriesName();
        this.bookSeriesOrder = libraryInfo.getBookSeriesOrder();
        this.isMatureContent = libraryInfo.isMatureContent();
    }

    /**
     * Any stored value other than Queue or Pause, including unknown ints, is read back as None.
     */
    public DownloadQueueStatus getDownloadQueueStatus() {
        return downloadQueueStatus == DownloadQueueStatus.Queue.getValue() ? DownloadQueueStatus.Queue :
                downloadQueueStatus == DownloadQueueStatus.Pause.getValue() ? DownloadQueueStatus.Pause : DownloadQueueStatus.None;
    }

    public void setDownloadQueueStatus(DownloadQueueStatus status) {
        downloadQueueStatus = status.getValue();
    }

    public int getDownloadQueueProgress() {
        return downloadQueueProgress;
    }

    public void setDownloadQueueProgress(int progress) {
        downloadQueueProgress = progress;
    }

    public String getDownloadQueueTimeStamp() {
        return downloadQueueTimeStamp;
    }

    public void setDownloadQueueTimeStamp(String time) {
        downloadQueueTimeStamp = time;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setNarrator(String narrator) {
        this.narrator = narrator;
    }

    public void setDisplayTitleReader(String displayTitleReader) {
        this.displayTitleReader = displayTitleReader;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMagazineName() {
        return magazineName;
    }

    public void setMagazineName(String magazineName) {
        this.magazineName = magazineName;
    }

    @Override
    public String getIssueCode() {
        return issueCode;
    }

    public void setIssueCode(String issueCode) {
        this.issueCode = issueCode;
    }

    @Override
    public String getMagazineCode() {
        // When magazineCode is null, the display title stands in for the code.
        return magazineCode == null ? displayTitleReader : magazineCode;
    }

    @Override
    public String getDisplayTitleReader() {
        // Builds a missing or empty title lazily from libraryInfo and caches it in the field.
        // Types 1 and 3 use the display name alone; other types use "display | name". This relies
        // on libraryInfo, which only the server constructor sets.
        if (displayTitleReader == null || displayTitleReader.isEmpty()) {
            if (magazineIssueType == 1 ||
                    magazineIssueType == 3)
                displayTitleReader = libraryInfo.getDisplayName();
            else displayTitleReader = libraryInfo.getDisplayName() + " | " + libraryInfo.getName();
        }
        return displayTitleReader;
    }

    @Override
    public int getMagazineIssueType() {
        return magazineIssueType;
    }

    @Override
    public boolean isSample() {
        return isSample;
    }

    public void setSample(boolean isSample) {
        this.isSample = isSample;
    }

    @Override
    public boolean isEpubFormat() {
        return isEpubFormat;
    }

    @Override
    public boolean isInvert() {
        // A readDirection of 1 means the reader shows pages in inverted order; any other value
        // means normal order.
        return this.readDirection == 1;
    }

    /**
     * Builds the JSON object that the reader core expects. DueDate, CoverPath, PageCount and
     * HasSingleCoverPage always get fixed values rather than data from this row.
     */
    @Override
    public JSONObject parseToJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("DueDate", "");
            obj.put("Code", issueCode);
            obj.put("MagazineName", magazineName);
            obj.put("MagazineType", magazineIssueType);
            obj.put("IssueName", this.name);
            obj.put("HeadCode", magazineCode);
            obj.put("CoverUrl", coverUrl);
            obj.put("CoverPath", "");
            obj.put("Author", author);
            obj.put("PageCount", 0);
            obj.put("Revision", contentRevision);
            // SupportedMediaFormats appears only for EPUB items; for other items the key is absent
            // rather than empty.
            if (this.isEpubFormat()) {
                JSONArray supportedFormat = new JSONArray();
                supportedFormat.put("3");
                obj.put("SupportedMediaFormats", supportedFormat);
            }
            obj.put("Hash", hash);
            obj.put("IsSample", isSample);
            obj.put("HasSingleCoverPage", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    public Date getIssuePublishDate() {
        // The date string is parsed by DateUtils.parseDate; the result for unparseable or null
        // input depends on that helper.
        return DateUtils.parseDate(issueDate);
    }

    @Override
    public Date getIssueAddedToLibraryDate() {
        return DateUtils.parseDate(purchaseDate);
    }

    @Override
    public String getCoverUrl() {
        return coverUrl;
    }

    public String getCoverPath() {
        return "";
    }

    public void setCoverPath() {
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isRemove() {
        return isRemove;
    }

    public int getContentRevision() {
        return contentRevision;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    public String getItemType() {
        return itemType;
    }

    public void setRemove(boolean isRemove) {
        this.isRemove = isRemove;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimestamp(String timestamp) {
        this.timeStamp = timestamp;
    }

    public void setMustUpdateToServer(boolean value) {
        this.mustUpdateToServer = value;
    }

    public int getOldContentRevision() {
        return oldContentRevision;
    }

    public void setOldContentRevision(int rev) {
        this.oldContentRevision = rev;
    }

    public void setContentRevision(int revision) {
        this.contentRevision = revision;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getRecentReadDate() {
        // A null column value, such as a row loaded without this date, is replaced by the
        // placeholder and kept. Later calls and isReaded then never see null.
        if (recentReadDate == null) {
            recentReadDate = dummyTimeStamp;
        }
        return recentReadDate;
    }

    public void setRecentReadDate(String date) {
        this.recentReadDate = date;
    }

    public int getReadDirection() {
        return readDirection;
    }

    public void setReadDirection(int readDirection) {
        this.readDirection = readDirection;
    }

    public String getBookSeriesCode() {
        return bookSeriesCode;
    }

    public void setBookSeriesCode(String code) {
        bookSeriesCode = code;
    }

    @Override
    public String getAuthor() {
        // Returns an empty string instead of null so callers can display or compare the author
        // directly.
        return author == null ? "" : author;
    }

    @Override
    public int getKind() {
        return magazineIssueType;
    }

    @Override
    public String getTitle() {
        return magazineName;
    }

    public void setAuthor(String name) {
        author = name;
    }

    public String getBookSeriesName() {
        return bookSeriesName == null ? "" : bookSeriesName;
    }

    public void setBookSeriesName(String name) {
        this.bookSeriesName = name;
    }

    /**
     * Inserts the row or updates it by issueCode. Returns true if either happened; exceptions are
     * printed and give false.
     */
    public boolean saveToDatabase(Context context, String uniqueID) {
        boolean result = false;

        OrmUserLibraryDatabaseManager helper = OrmUserLibraryDatabaseManager.getInstance(context, uniqueID);

        try {
            Dao.CreateOrUpdateStatus status = helper.getHelper().getUserLibraryInfoDao().createOrUpdate(this);
            if (status.isCreated() || status.isUpdated()) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes by issueCode and reports success only when exactly one row was removed; zero rows or
     * an exception give false.
     */
    public boolean deleteFromDatabase(Context context, String uniqueID) {
        boolean result = false;

        OrmUserLibraryDatabaseManager helper = OrmUserLibraryDatabaseManager.getInstance(context, uniqueID);

        try {
            int affectedRows = helper.getHelper().getUserLibraryInfoDao().delete(this);
            result = (affectedRows == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public int getBookSeriesOrder() {
        return bookSeriesOrder;
    }

    public String getNarrator() {
        return narrator == null ? "" : narrator;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isBookType() {
        // Compares without regard to case, so "book" and "BOOK" both count as a book.
        return getItemType().equalsIgnoreCase(TYPE_BOOK);
    }

    public boolean isMagazineType() {
        return getItemType().equalsIgnoreCase(TYPE_MAGAZINE);
    }

    public boolean isNewsPaperType() {
        return getItemType().equalsIgnoreCase(TYPE_NEWSPAPER);
    }

    public boolean isAudioType() {
        return getItemType().equalsIgnoreCase(TYPE_AUDIO);
    }

    public boolean isWriterBookType() {
        return getItemType().equalsIgnoreCase(TYPE_WRITER_BOOK);
    }

    /**
     * Read once the recent read date differs from the placeholder timestamp.
     */
    public boolean isReaded() {
        return !getRecentReadDate().equalsIgnoreCase(UserLibraryInfo.dummyTimeStamp);
    }

    public boolean haveBookSeriesName() {
        // getBookSeriesName turns null into an empty string, so this is true for every Book, Audio
        // or WriterBook item, even one without a series name.
        return (isBookType() || isAudioType() || isWriterBookType()) && getBookSeriesName() != null;
    }

    public String getGroupName() {
        // Book-like items group by the raw bookSeriesName field, and magazines or newspapers group
        // by magazineCode; items that cannot group get "". For example, a Book with series code
        // "S1" and no series name passes both checks and returns the raw field, which is null.
        return canHaveGroup() ? (haveBookSeriesName() ? bookSeriesName : magazineCode) : "";
    }

    /**
     * A book can group only with a series code. A magazine or newspaper, matched with exact case,
     * can group only when getMagazineCode is non-null, and that already falls back to the display
     * title. Audio, WriterBook and any other type never group.
     */
    public boolean canHaveGroup() {
        boolean flag = true;
        if (isBookType()) {
            if (this.getBookSeriesCode() == null)
                flag = false;
        } else {
            if (getItemType().equals("Magazine") || getItemType().equals("Newspaper")) {
                if (this.getMagazineCode() == null) {
                    flag = false;
                }
            } else {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    public int compareTo(UserLibraryInfo another) {
        // Orders items by comparing issue codes as plain strings, so "10" sorts before "9".
        return this.issueCode.compareTo(another.getIssueCode());
    }

    public boolean isMatureContent() {
        return isMatureContent;
    }

    public int getAudioBookID() {
        // Only Audio items, matched without regard to case, parse issueCode as an integer; a
        // non-numeric code makes Integer.valueOf throw NumberFormatException. Every other type
        // returns -1.
        return this.getItemType().equalsIgnoreCase("Audio") ? Integer.valueOf(this.issueCode).intValue() : -1;
    }

    public AudioRetrieveLibraryInfo getAudioRetrieveLibraryInfo() {
        // Returns null for non-audio items, so callers must check before using the result.
        if (!this.isAudioType()) {
            return null;
        } else {
            return new AudioRetrieveLibraryInfo(this);
        }
    }

    /**
     * Placeholder timestamp that means "not set" for timeStamp, recentReadDate and
     * downloadQueueTimeStamp; isReaded compares against it without regard to case.
     */
    public final static String dummyTimeStamp = "2010-03-01T00:00:00Z";
}
