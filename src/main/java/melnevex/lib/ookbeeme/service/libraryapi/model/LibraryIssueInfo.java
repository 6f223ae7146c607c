/*
 * Holds one library issue: Jackson fills it from the library API, ORMLite stores it as a row of
 * the LibraryIssueInfo table keyed by code, and it round-trips through org.json using
 * parseToJSONObject and the JSONObject constructor. It also serves the reader base class and
 * download events, and converts itself to MagazineIssueInfo, UserLibraryInfo and MagazineInfo.
 * Dates arrive as text and are parsed on demand into Date fields that are also persisted. The
 * download-queue columns hold local state that no JSON path reads or writes.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import melnevex.lib.DateUtils;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MagazineIssueInfoReaderCore;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.request.model.IssueDetails;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.util.ISO8601DateFormat;
import org.json.JSONObject;

@DatabaseTable(tableName = "LibraryIssueInfo")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryIssueInfo extends MagazineIssueInfoReaderCore implements Serializable, DownloadEvent {
    public static final String KEY_PERMISSIONLEVEL = "permissionLevel";
    private static final String KEY_SMALLTITLE = "smallTitle";
    private static final String KEY_CODE = "code";
    private static final String KEY_TITLE = "title";
    private static final String KEY_COVERIMAGEURI = "coverImageUri";
    private static final String KEY_MAGAZINENAME = "magazineName";
    private static final String KEY_MAGAZINECODE = "magazineCode";
    private static final String KEY_IS_RTL = "isRtl";
    public static final String KEY_KIND = "kind";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_MATURE_CONTENT = "isMatureContent";
    /**
     * Default for downloadQueueTimeStamp on new objects, used until setDownloadQueueTimeStamp
     * replaces it.
     */
    public static final String dummyTimeStamp = "2010-03-01T00:00:00Z";

    private static final long serialVersionUID = -8856180788456454175L;
    /**
     * Primary key of the table, so storing another issue with the same code overwrites that row.
     */
    @DatabaseField(id = true)
    @JsonProperty(KEY_CODE)
    private String code;
    @DatabaseField
    @JsonProperty(KEY_SMALLTITLE)
    private String smallTitle;
    @DatabaseField
    @JsonProperty(KEY_TITLE)
    private String title;
    /**
     * Server text of the issue date; getIssueDate parses it with ISO 8601 while
     * getIssuePublishDate uses DateUtils.
     */
    @DatabaseField
    @JsonProperty("issueDate")
    private String _txtIssueDate;
    @DatabaseField
    @JsonProperty("addedDate")
    private String _txtAddDate;
    @DatabaseField
    @JsonProperty(KEY_KIND)
    private int kind;
    @DatabaseField
    @JsonProperty(KEY_MAGAZINECODE)
    private String magazineCode;
    @DatabaseField
    @JsonProperty(KEY_MAGAZINENAME)
    private String magazineName;
    @DatabaseField
    @JsonProperty("coverImageUrl")
    private String coverImageUrl;
    @DatabaseField
    @JsonProperty(KEY_PERMISSIONLEVEL)
    private int permissionLevel;
    @DatabaseField
    @JsonProperty(KEY_MATURE_CONTENT)
    private boolean isMatureContent;
    @DatabaseField
    @JsonProperty(KEY_IS_RTL)
    private boolean isRtl;
    @DatabaseField
    @JsonProperty(KEY_AUTHOR)
    private String author;
    @DatabaseField
    @JsonProperty("lastOpen")
    private String _txtLastOpen;
    /**
     * Local download-queue state with no JSON binding; it starts with no progress and status None.
     */
    @DatabaseField
    private String downloadQueueTimeStamp = dummyTimeStamp;
    @DatabaseField
    private int downloadQueueProgress = 0;
    /**
     * Stored as the DownloadQueueStatus int value; read it through getDownloadQueueStatus.
     */
    @DatabaseField
    private int downloadQueueStatus = DownloadQueueStatus.None.getValue();
    @DatabaseField
    @JsonProperty("audioId")
    private int audioId;
    /**
     * Parsed dates cached by the getters below and persisted alongside their text forms.
     */
    @DatabaseField
    private Date _dateIssueDate;
    @DatabaseField
    private Date _dateAddDate;
    @DatabaseField
    private Date _dateLastOpen;
    /**
     * Not a database or JSON field; built once by getMagazineIssueInfo.
     */
    private MagazineIssueInfo _magazineIssueInfo;
    /**
     * Last-open text is read as day/month/year with a 24-hour time, unlike the ISO 8601 format
     * used for issue and added dates.
     */
    private final SimpleDateFormat _format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private final ISO8601DateFormat isoFormat = new ISO8601DateFormat();

    public LibraryIssueInfo() {
    }

    /**
     * Copies only code, small title, cover, issue date text and magazine code; every other field
     * keeps its default.
     */
    public LibraryIssueInfo(IssueDetails issueDetails) {
        code = issueDetails.getCode();
        smallTitle = issueDetails.getSmallTitle();
        coverImageUrl = issueDetails.getCoverImageUrl();
        _txtIssueDate = issueDetails.getIssueDate();
        magazineCode = issueDetails.getMagazineCode();
    }

    /**
     * A missing key leaves its field at the default, so the null values that parseToJSONObject
     * drops read back as null; the other keys are still read. The cover comes from
     * "coverImageUri", which matches parseToJSONObject rather than the API key "coverImageUrl".
     */
    public LibraryIssueInfo(JSONObject jsonObject) {
        try {
            code = jsonObject.optString(KEY_CODE, null);
            title = jsonObject.optString(KEY_TITLE, null);
            smallTitle = jsonObject.optString(KEY_SMALLTITLE, null);
            kind = jsonObject.optInt(KEY_KIND);
            magazineCode = jsonObject.optString(KEY_MAGAZINECODE, null);
            magazineName = jsonObject.optString(KEY_MAGAZINENAME, null);
            permissionLevel = jsonObject.optInt(KEY_PERMISSIONLEVEL);
            coverImageUrl = jsonObject.optString(KEY_COVERIMAGEURI, null);
            isMatureContent = jsonObject.optBoolean(KEY_MATURE_CONTENT);
            isRtl = jsonObject.optBoolean(KEY_IS_RTL);
            author = jsonObject.optString(KEY_AUTHOR, null);
        } catch (Exception e) {
        }
    }

    /**
     * Writes only identity and display fields; dates, audioId and download state are not included.
     * The cover goes under "coverImageUri", the key the JSONObject constructor reads back.
     */
    public JSONObject parseToJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_CODE, code);
            jsonObject.put(KEY_TITLE, title);
            jsonObject.put(KEY_SMALLTITLE, smallTitle);
            jsonObject.put(KEY_KIND, kind);
            jsonObject.put(KEY_MAGAZINECODE, magazineCode);
            jsonObject.put(KEY_MAGAZINENAME, magazineName);
            jsonObject.put(KEY_PERMISSIONLEVEL, permissionLevel);
            jsonObject.put(KEY_COVERIMAGEURI, coverImageUrl);
            jsonObject.put(KEY_MATURE_CONTENT, isMatureContent);
            jsonObject.put(KEY_IS_RTL, isRtl);
            jsonObject.put(KEY_AUTHOR, author);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    public boolean isRtl() {
        return isRtl;
    }

    public void setIsRtl(boolean isRtl) {
        this.isRtl = isRtl;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean isMatureContent() {
        return isMatureContent;
    }

    public void setMatureContent(boolean isMatureContent) {
        this.isMatureContent = isMatureContent;
    }

    @Override
    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public int getAudioId() {
        return audioId;
    }

    @Override
    public int getMagazineIssueType() {
        // Kinds 0 and 2 both map to type 0, and any other kind passes through; for example kind 2
        // gives 0 and kind 1 gives 1.
        if (kind == 0 || kind == 2) {
            return 0;
        } else {
            return kind;
        }
    }

    @Override
    public boolean isSample() {
        return false;
    }

    @Override
    public String getCoverUrl() {
        return coverImageUrl;
    }

    @Override
    public boolean isEpubFormat() {
        return false;
    }

    @Override
    public boolean isInvert() {
        return isRtl;
    }


    @Override
    public JSONObject parseToJson() {
        return parseToJSONObject();
    }

    @Override
    public Date getIssuePublishDate() {
        return DateUtils.parseDate(_txtIssueDate);
    }

    @Override
    public Date getIssueAddedToLibraryDate() {
        return DateUtils.parseDate(_txtAddDate);
    }

    public void setCoverImageURL(String coverImageUrl) {
        // A null cover is stored as an empty string.
        this.coverImageUrl = (coverImageUrl == null) ? "" : coverImageUrl;
    }

    public String smallTitle() {
        return smallTitle;
    }

    public void setSmallTitle(String smallTitle) {
        this.smallTitle = smallTitle;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    @Override
    public String getMagazineCode() {
        // For type 1 the author is returned in place of the magazine code; for types 0 and 2 it is
        // magazineCode.
        return (getMagazineIssueType() == 1) ? author : magazineCode;
    }

    @Override
    public String getDisplayTitleReader() {
        // Checks the raw kind, not getMagazineIssueType. Kind 1 shows only the title; otherwise
        // title "Vogue" and small title "May" give "Vogue | May". A null part prints as "null".
        return (getKind() == 1) ? title : title + " | " + smallTitle;
    }

    public void setMagazineCode(String magazineCode) {
        this.magazineCode = magazineCode;
    }

    @Override
    public String getName() {
        return smallTitle;
    }

    @Override
    public String getMagazineName() {
        return magazineName;
    }

    @Override
    public String getIssueCode() {
        return code;
    }

    public void setMagazineName(String magazineName) {
        this.magazineName = magazineName;
    }

    public String getIssueDateText() {
        return _txtIssueDate;
    }

    public String getAddDateText() {
        return _txtAddDate;
    }

    /**
     * When text is present it is re-parsed on every call, overwriting any date set by setLastOpen.
     * If parsing fails, the previous _dateLastOpen is returned unchanged.
     */
    public Date getLastOpen() {
        if (_txtLastOpen != null) {
            try {
                _dateLastOpen = _format.parse(_txtLastOpen);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return _dateLastOpen;
    }

    public void setLastOpen(Date dateLastOpen) {
        this._dateLastOpen = dateLastOpen;
    }

    public void setTextLastOpen(String lastOpen) {
        this._txtLastOpen = lastOpen;

    }

    public String getTextLastOpen() {
        return _txtLastOpen;
    }

    public Date getIssueDate() {
        // Parsed once and cached; unlike getLastOpen, a later change to the text is not picked up.
        // A missing or unparseable date falls back to the current time, which is then cached.
        if (_dateIssueDate == null) {
            if (_txtIssueDate != null) {
                try {
                    _dateIssueDate = isoFormat.parse(_txtIssueDate);
                } catch (Exception e) {
                    e.printStackTrace();
                    _dateIssueDate = new Date();
                }
            } else {
                _dateIssueDate = new Date();
            }
        }
        return _dateIssueDate;
    }

    public Date getAddDate() {
        // Same caching and current-time fallback as getIssueDate, applied to the added-date text.
        if (_dateAddDate == null) {
            if (_txtAddDate != null) {
                try {
                    _dateAddDate = isoFormat.parse(_txtAddDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    _dateAddDate = new Date();
                }
            } else {
                _dateAddDate = new Date();
            }
        }
        return _dateAddDate;
    }

    public int getPermisionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permisionLevel) {
        this.permissionLevel = permisionLevel;
    }

    /**
     * Built lazily from code, magazine name, magazine code as head code, small title and cover.
     * Later field changes are not reflected once it exists.
     */
    public MagazineIssueInfo getMagazineIssueInfo() {
        if (_magazineIssueInfo == null) {
            _magazineIssueInfo = new MagazineIssueInfo(code);
            _magazineIssueInfo.setMagazineName(magazineName);
            _magazineIssueInfo.setHeadCode(magazineCode);
            _magazineIssueInfo.setIssueName(smallTitle);
            _magazineIssueInfo.setCoverUrl(coverImageUrl);
        }
        return _magazineIssueInfo;
    }

    /**
     * Maps the stored int to Queue or Pause; any other value reads as None.
     */
    public DownloadQueueStatus getDownloadQueueStatus() {
        if (downloadQueueStatus == DownloadQueueStatus.Queue.getValue()) {
            return DownloadQueueStatus.Queue;
        } else if (downloadQueueStatus == DownloadQueueStatus.Pause.getValue()) {
            return DownloadQueueStatus.Pause;
        }
        return DownloadQueueStatus.None;
    }

    public void setDownloadQueueStatus(DownloadQueueStatus downloadQueueStatus) {
        this.downloadQueueStatus = downloadQueueStatus.getValue();
    }

    public int getDownloadQueueProgress() {
        return downloadQueueProgress;
    }

    public void setDownloadQueueProgress(int downloadQueueProgress) {
        this.downloadQueueProgress = downloadQueueProgress;
    }

    public String getDownloadQueueTimeStamp() {
        return downloadQueueTimeStamp;
    }

    public void setDownloadQueueTimeStamp(String downloadQueueTimeStamp) {
        this.downloadQueueTimeStamp = downloadQueueTimeStamp;
    }

    /**
     * Replaces the issue code with the decimal text of audioId, so audioId 42 gives code "42";
     * with audioId unset the code becomes "0".
     */
    public void toFormatAudioBook() {
        try {
            code = audioId + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getIssueDate is turned into text with Date.toString, so this may parse or invent the date
     * and cache it first. The item type is always "Audio".
     */
    public UserLibraryInfo toUserLibraryInfo() {
        UserLibraryInfo userLibraryInfo = new UserLibraryInfo();
        userLibraryInfo.setIssueCode(getCode());
        userLibraryInfo.setAuthor(getAuthor());
        userLibraryInfo.setNarrator(getAuthor());
        userLibraryInfo.setDisplayTitleReader(getTitle());
        userLibraryInfo.setCoverUrl(getCoverUrl());
        userLibraryInfo.setIssueDate(getIssueDate() + "");
        userLibraryInfo.setItemType("Audio");
        return userLibraryInfo;
    }

    /**
     * A code that is not a plain integer, such as "MAG-1", leaves id at 0.
     */
    public MagazineInfo toMagazineInfo() {
        int id = 0;
        try {
            id = Integer.parseInt(getCode());
        } catch (Exception e) {
        }
        MagazineInfo magazineInfo = new MagazineInfo();
        magazineInfo.setId(id);
        magazineInfo.setAuthor(getAuthor());
        magazineInfo.setNarrator(getAuthor());
        magazineInfo.setTitle(getTitle());
        return magazineInfo;
    }
}
