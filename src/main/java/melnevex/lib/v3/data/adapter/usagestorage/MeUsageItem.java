/*
 * Represents one book row in the storage-usage list, backed by a LibraryIssueInfo, a
 * MagazineIssueInfo, or neither when built empty and filled through setters. Display values are
 * resolved on each call: library data is preferred, magazine data is the fallback, and stored
 * fields are used last. Size text, data size, download text, book type and item type come only
 * from setters, and child rows are a fixed empty list.
 */
package melnevex.lib.v3.data.adapter.usagestorage;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;

public class MeUsageItem implements UsageItemTarget {
    private String mTxtSize = "";

    private long mDatasize = 0;
    private String mDownload = "";
    private LibraryIssueInfo mLibraryIssueInfo;

    private MagazineIssueInfo mMagazineIssueInfo;
    private String mPathPic = "";

    private String mTxt = "";
    /**
     * Returned both by getBookType and as the magazine issue type; defaults to 0.
     */
    private int mBookType = 0;

    private int mItemType = UsageItemTarget.TYPE_USAGE_BOOK_ITEM;

    /**
     * Shared empty child list; the same instance is returned on each call, so anything a caller
     * adds stays in it.
     */
    private List<UsageItemTarget> emptyArrayList = new ArrayList<>();

    public MeUsageItem(LibraryIssueInfo info, MagazineIssueInfo issueInfo) {
        mLibraryIssueInfo = info;
        mMagazineIssueInfo = issueInfo;
    }

    public MeUsageItem() {
    }

    public int getBookType() {
        return mBookType;
    }

    public void setBookType(int bookType) {
        this.mBookType = bookType;
    }

    public void setTxtSize(String txtSize) {
        mTxtSize = txtSize;
    }
    public void setDatasizeMB(long size) {
        mDatasize = size;
    }
    public void setDownload(String s) {
        mDownload = s;
    }
    public void setLibraryIssueInfo(LibraryIssueInfo info) {
        mLibraryIssueInfo = info;
    }
    public void setText(String s) {
        mTxt = s;

    }
    public void setPathPic(String pathPic) {
        mPathPic = pathPic;
    }

    public void setItemType(int itemType){
        mItemType = itemType;
    }


    @Override
    public int getItemType() {
        return mItemType;
    }

    @Override
    public int getMagazineIssueType() {
        return mBookType;
    }

    @Override
    public LibraryIssueInfo getLibraryIssueInfo() {
        return mLibraryIssueInfo;
    }

    @Override
    public MagazineIssueInfo getIssueInfo() {
        return mMagazineIssueInfo;
    }

    @Override
    public boolean isLibraryItem() {
        return mLibraryIssueInfo != null;
    }


    @Override
    public String getText() {
        // Library magazine name wins over magazine name, and the winner overwrites mTxt, so a
        // value set through setText shows only when neither info has a name.
        if (mLibraryIssueInfo != null && mLibraryIssueInfo.getMagazineName() != null)
            mTxt = mLibraryIssueInfo.getMagazineName();
        else if((mMagazineIssueInfo != null && mMagazineIssueInfo.getMagazineName() != null))
            mTxt = mMagazineIssueInfo.getMagazineName();

        return mTxt;
    }

    @Override
    public String getDownload() {
        return mDownload;
    }

    @Override
    public String getPathPic() {
        // Library items report their cover URL; without library info the magazine cover URL is
        // used, and an empty string when that is missing too.
        String path = "";

        if(mLibraryIssueInfo != null){
            if (mLibraryIssueInfo.getCoverImageUrl() != null) {
                path = mLibraryIssueInfo.getCoverImageUrl();
            } else {
                mPathPic = "enfile://" + mLibraryIssueInfo.getCoverImageUrl();
                path = mPathPic;
            }
        }else if(mMagazineIssueInfo != null && mMagazineIssueInfo.getCoverUrl() != null){
            path = mMagazineIssueInfo.getCoverUrl();
        }
        return path;
    }

    @Override
    public String getSizeText() {
        return mTxtSize;
    }

    @Override
    public String getPinKeyCode() {
        // Checks library code, then library issue code, then magazine issue code, appending the
        // first non-null one to the prefix: code "AB12" gives "key_user_storage_prefix_pinAB12";
        // with none the bare prefix is returned.
        if (mLibraryIssueInfo != null && mLibraryIssueInfo.getCode() != null)
            return "key_user_storage_prefix_pin" + mLibraryIssueInfo.getCode();
        else if (mLibraryIssueInfo != null && mLibraryIssueInfo.getIssueCode() != null)
            return "key_user_storage_prefix_pin" + mLibraryIssueInfo.getIssueCode();
        else if ((mMagazineIssueInfo != null && mMagazineIssueInfo.getIssueCode() != null))
            return "key_user_storage_prefix_pin" + mMagazineIssueInfo.getIssueCode();
        else
            return "key_user_storage_prefix_pin";
    }

    @Override
    public String getCode() {
        // Needs at least one info: without library info it reads the magazine issue code, so both
        // null throws NullPointerException.
        return mLibraryIssueInfo != null ? mLibraryIssueInfo.getCode() : mMagazineIssueInfo.getMagazineIssueCode();
    }

    @Override
    public List<UsageItemTarget> getListChild() {
        return emptyArrayList;
    }

    @Override
    public long getDataSizeMB() {
        return mDatasize;
    }
}
