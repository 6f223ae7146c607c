/*
 * Represents one book row in the storage-usage list, built from a MagazineIssueInfo, a
 * LibraryIssueInfo, or nothing and then filled through setters. Library info drives the library
 * flag, pin key and code; magazine info supplies title, cover and book type when it is given to
 * the constructor. Size text, download, data size and item type are only stored and returned.
 */
package melnevex.lib.v3.data.adapter.usagestorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;

public class UsageItem implements UsageItemTarget {

    public UsageItem() {
    }

    public UsageItem(MagazineIssueInfo info) {
        // Assigned first because getPathPic reads mIssueInfo; the constructor also requires a
        // non-null info, since it reads the name and type from it.
        mIssueInfo = info;
        this.mTxt = info.getMagazineName();
        this.pathPic = getPathPic();
        this.mBookType = info.getMagazineType();


    }

    private String _txtSize = "";
    private long mDatasize = 0;

    private String download = "";
    private File sourceFile;
    private String pathPic = "";

    // magazine title name
    private String mTxt = "";

    private LibraryIssueInfo _libInfo;

    private int mItemType = UsageItemTarget.TYPE_USAGE_BOOK_ITEM;
    /**
     * Defaults to 1, unlike MeUsageItem's 0; the magazine constructor replaces it with the issue's
     * magazine type.
     */
    private int mBookType = 1;

    /**
     * Leaves the title empty and mIssueInfo null; with library info set, getPathPic only reads the
     * issue info nested in it.
     */
    public UsageItem(LibraryIssueInfo info) {
        _libInfo = info;

    }

    private List<UsageItemTarget> emptyArrayList = new ArrayList<UsageItemTarget>();
    private MagazineIssueInfo mIssueInfo;

    public void setItemType(int itemType) {
        this.mItemType = itemType;
    }

    @Override
    public int getItemType() {
        return mItemType;
    }

    @Override
    public int getMagazineIssueType() {
        return mBookType;
    }

    public void setBookType(int bookType) {
        this.mBookType = bookType;
    }

    @Override
    public LibraryIssueInfo getLibraryIssueInfo() {
        return _libInfo;
    }

    @Override
    public boolean isLibraryItem() {
        return _libInfo != null;
    }

    @Override
    public MagazineIssueInfo getIssueInfo() {
        return mIssueInfo;
    }

    public void setIssueInfo(MagazineIssueInfo info) {
        mIssueInfo = info;
    }

    @Override
    public String getSizeText() {
        return _txtSize;
    }

    public void setSizeText(String txtSize) {
        _txtSize = txtSize;
    }

    @Override
    public String toString() {
        return "UsageItem [_txtSize=" + _txtSize + ", download=" + download
                + ", pathPic=" + pathPic + ", mTxt=" + mTxt + ", _libInfo="
                + _libInfo + ", mIssueInfo=" + mIssueInfo + ", sourceFile="
                + sourceFile + "]";
    }

    public void setText(String txt) {
        mTxt = txt;
    }

    @Override
    public String getText() {
        return mTxt;
    }

    @Override
    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    @Override
    public String getPathPic() {
        if (_libInfo != null) {
            // Reads the cover from the issue info nested in the library info; if that URL is null,
            // control falls through and the stored pathPic is returned.
            if (_libInfo.getMagazineIssueInfo().getCoverUrl() != null) {
                return _libInfo.getMagazineIssueInfo().getCoverUrl();
            }
        } else if (mIssueInfo != null) {
            if (mIssueInfo.getCoverUrl() != null) {
                return mIssueInfo.getCoverUrl();
            } else
                pathPic = "enfile://" + mIssueInfo.getCoverPath();

        }
        return pathPic;
    }

    public void setPathPic(String pathPic) {
        this.pathPic = pathPic;
    }

    @Override
    public String getPinKeyCode() {
        // Library items key on their issue code, others on the magazine issue code: issue code
        // "X1" gives "key_user_storage_prefix_pinX1".
        return _libInfo != null ? "key_user_storage_prefix_pin"
                + _libInfo.getIssueCode() : "key_user_storage_prefix_pin"
                + mIssueInfo.getMagazineIssueCode();

    }

    @Override
    public String getCode() {
        // Unlike the pin key, library items use getCode rather than the issue code here.
        return _libInfo != null ? _libInfo.getCode() : mIssueInfo
                .getMagazineIssueCode();
    }

    @Override
    public List<UsageItemTarget> getListChild() {
        return emptyArrayList;
    }

    public void setDatasizeMB(long size) {
        mDatasize = size;
    }

    @Override
    public long getDataSizeMB() {
        return mDatasize;
    }
}
