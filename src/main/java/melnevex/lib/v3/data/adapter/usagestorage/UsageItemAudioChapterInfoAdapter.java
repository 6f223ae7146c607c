/*
 * Presents one ObAudioChapterData as a storage-usage row of chapter type, with no cover, download
 * text, children, or library or magazine info. The chapter id serves as both code and pin-key
 * suffix, and the title falls back to a chapter-number label when the chapter has none. Size text
 * and data size are only stored.
 */
package melnevex.lib.v3.data.adapter.usagestorage;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.v3.audio.model.ObAudioChapterData;

public class UsageItemAudioChapterInfoAdapter implements UsageItemTarget {
    private long mDatasize = 0;
    /**
     * Starts as the literal "txtSize" until setSizeText is called, unlike the other adapters'
     * empty default.
     */
    private String txtSize = "txtSize";
    private String mTxt = "";
    List<UsageItemTarget> emptyArrayList = new ArrayList<UsageItemTarget>();
    private ObAudioChapterData chapterDataInfo ;

    public UsageItemAudioChapterInfoAdapter(ObAudioChapterData chapterDataInfos) {
        chapterDataInfo = chapterDataInfos ;
    }

    public ObAudioChapterData getAudioChapterData(){
        return chapterDataInfo;
    }

    @Override
    public int getItemType() {
        return UsageItemTarget.TYPE_USAGE_AUDIO_CHAPTER;
    }

    @Override
    public int getMagazineIssueType() {
        return 3;
    }

    @Override
    public LibraryIssueInfo getLibraryIssueInfo() {
        return null;
    }

    @Override
    public MagazineIssueInfo getIssueInfo() {
        return null;
    }

    @Override
    public boolean isLibraryItem() {
        return false;
    }

    @Override
    public String getText() {
        // A non-empty title replaces mTxt; a null title gives "Chapter" plus the number, so
        // chapter 2 yields "Chapter2"; an empty title leaves mTxt as set before, "" by default.
        if (chapterDataInfo.getTitle() != null) {
            if (!chapterDataInfo.getTitle().isEmpty())
                mTxt = chapterDataInfo.getTitle();
        } else
            mTxt = "Chapter" + chapterDataInfo.getChapter();

        return mTxt;
    }

    public void setText(String txt) {
        this.mTxt = txt;
    }

    @Override
    public String getDownload() {
        return "";
    }

    @Override
    public String getPathPic() {
        return "";
    }

    @Override
    public String getSizeText() {
        return txtSize;
    }

    public void setSizeText(String txtSize) {
        this.txtSize = txtSize;
    }

    @Override
    public String getPinKeyCode() {
        // Chapter id 7 gives "key_user_storage_prefix_pin7"; getCode returns the same id as "7".
        return "key_user_storage_prefix_pin" + chapterDataInfo.getId();
    }

    @Override
    public String getCode() {
        return String.valueOf(chapterDataInfo.getId());
    }

    @Override
    public List<UsageItemTarget> getListChild() {
        return emptyArrayList;
    }

    public void setDatasizeMB(long size) {
        this.mDatasize = size;
    }

    @Override
    public long getDataSizeMB() {
        return mDatasize;
    }

}
