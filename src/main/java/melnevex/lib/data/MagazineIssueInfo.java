/*
 * Stores an issue's catalogue fields and turns them to and from the JSON kept beside the download.
 * The JSON constructor and parseToJson use the same keys, so an object that was written reads back
 * the same. Many getters required by MagazineIssueInfoReaderCore and DownloadEvent just return the
 * same few fields, and the other overrides return fixed values. Download progress is kept in the
 * superclass.
 */
package melnevex.lib.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A catalogue issue as stored beside its downloaded files (information_issue.ob). Type 1 is a book, 0 a
 * magazine or newspaper; format "3" in the supported formats means EPUB.
 */
public class MagazineIssueInfo extends MagazineIssueInfoReaderCore {
    private String magazineIssueCode;
    private String magazineName;
    private String issueName;
    private String headCode;
    private String coverUrl;
    private String coverPath;
    private String author;
    private int magazineType;
    private int contentRevision;
    private boolean isSample;
    /**
     * Starts empty rather than null, so isEpubFormat() and parseToJson() work before any format is
     * added.
     */
    private List<String> listSupportFormat = new ArrayList<String>();

    public MagazineIssueInfo() {
    }

    public MagazineIssueInfo(String code) {
        magazineIssueCode = code;
    }

    /** Reads the form written by parseToJson (and UserLibraryInfo.parseToJson); missing keys stay unset. */
    public MagazineIssueInfo(JSONObject json) {
        // Missing keys give null for the strings, 0 for the two ints and false for isSample.
        magazineIssueCode = json.optString("Code", null);
        magazineName = json.optString("MagazineName", null);
        issueName = json.optString("IssueName", null);
        headCode = json.optString("HeadCode", null);
        coverUrl = json.optString("CoverUrl", null);
        coverPath = json.optString("CoverPath", null);
        author = json.optString("Author", null);
        magazineType = json.optInt("MagazineType");
        contentRevision = json.optInt("Revision");
        isSample = json.optBoolean("IsSample");
        JSONArray formats = json.optJSONArray("SupportedMediaFormats");
        // The null check in the loop condition leaves the list empty when the array is missing or
        // not an array.
        for (int i = 0; formats != null && i < formats.length(); i++) {
            listSupportFormat.add(formats.optString(i));
        }
    }

    @Override
    public JSONObject parseToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Code", magazineIssueCode);
            json.put("MagazineName", magazineName);
            json.put("MagazineType", magazineType);
            json.put("IssueName", issueName);
            json.put("HeadCode", headCode);
            json.put("CoverUrl", coverUrl);
            json.put("CoverPath", coverPath);
            json.put("Author", author);
            json.put("Revision", contentRevision);
            json.put("IsSample", isSample);
            // JSONArray copies the items the list holds at this moment.
            json.put("SupportedMediaFormats", new JSONArray(listSupportFormat));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getMagazineIssueCode() {
        return magazineIssueCode;
    }

    public void setMagazineIssueCode(String code) {
        magazineIssueCode = code;
    }

    /**
     * Reads the same field as getMagazineIssueCode(), so setMagazineIssueCode changes both.
     */
    @Override
    public String getIssueCode() {
        return magazineIssueCode;
    }

    @Override
    public String getMagazineName() {
        return magazineName;
    }

    public void setMagazineName(String name) {
        magazineName = name;
    }

    public String getIssueName() {
        return issueName;
    }

    public void setIssueName(String name) {
        issueName = name;
    }

    /**
     * getName() gives the issue name, while getTitle() gives the magazine name.
     */
    @Override
    public String getName() {
        return issueName;
    }

    @Override
    public String getTitle() {
        return magazineName;
    }

    public String getHeadCode() {
        return headCode;
    }

    public void setHeadCode(String code) {
        headCode = code;
    }

    /**
     * The head code is used as the magazine code.
     */
    @Override
    public String getMagazineCode() {
        return headCode;
    }

    @Override
    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String url) {
        coverUrl = url;
    }

    public String getCoverPath() {
        return coverPath;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    public int getMagazineType() {
        return magazineType;
    }

    public void setMagazineType(int type) {
        magazineType = type;
    }

    /**
     * getMagazineType, getMagazineIssueType and getKind all read this one field.
     */
    @Override
    public int getMagazineIssueType() {
        return magazineType;
    }

    @Override
    public int getKind() {
        return magazineType;
    }

    public int getContentRevision() {
        return contentRevision;
    }

    /**
     * Returns the live list, so adding or removing items here changes isEpubFormat() and the next
     * parseToJson().
     */
    public List<String> getListSupportFormat() {
        return listSupportFormat;
    }

    @Override
    public boolean isEpubFormat() {
        // Needs an exact match on "3"; a value such as "30" does not count.
        return listSupportFormat.contains("3");
    }

    @Override
    public boolean isSample() {
        return isSample;
    }

    public boolean isRemove() {
        return false;
    }

    public boolean isCompleteInfo() {
        return false;
    }

    public int getReadDirection() {
        return 0;
    }

    @Override
    public boolean isInvert() {
        return false;
    }

    @Override
    public String getDisplayTitleReader() {
        // A book (type 1) shows only the magazine name; any other type shows both, so "Weekly" and
        // "No. 12" give "Weekly | No. 12".
        return magazineType == 1 ? magazineName : magazineName + " | " + issueName;
    }

    @Override
    public Date getIssuePublishDate() {
        // No dates are stored, so both date getters always return null.
        return null;
    }

    @Override
    public Date getIssueAddedToLibraryDate() {
        return null;
    }
}
