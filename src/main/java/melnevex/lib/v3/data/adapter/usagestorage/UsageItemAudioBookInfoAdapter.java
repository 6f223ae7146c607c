/*
 * Presents one ObAudioUserData audio book as a storage-usage row whose title and cover come from
 * the audio data, with optional child rows set by the caller. It never carries library or magazine
 * issue info, and size text and data size are only stored.
 */
package melnevex.lib.v3.data.adapter.usagestorage;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.v3.audio.model.ObAudioUserData;

public class UsageItemAudioBookInfoAdapter implements UsageItemTarget {
    private String txtSize = "";
    private long mDatasize = 0;
    private String download = "";

    private String pathPic = "";

    private String mTxt = "";

    private int mType = UsageItemTarget.TYPE_USAGE_AUDIO_BOOK_ITEM;

    /**
     * Package-visible and replaced by setListChild; it is the same list object getListChild
     * returns, not a copy.
     */
    List<UsageItemTarget> children = new ArrayList<UsageItemTarget>();

    private ObAudioUserData audioUserData;

    public UsageItemAudioBookInfoAdapter(ObAudioUserData data) {
        audioUserData = data;

    }

    public ObAudioUserData getAudioUserData() {
        return audioUserData;
    }

    public int getItemType() {
        return mType;
    }

    public int getMagazineIssueType() {
        return 3;
    }

    public LibraryIssueInfo getLibraryIssueInfo() {
        return null;
    }

    public boolean isLibraryItem() {
        return false;
    }

    public String getText() {
        return audioUserData.getTitle();
    }

    public String getDownload() {
        return download;
    }

    public String getPathPic() {
        return audioUserData.getImageUrl();
    }

    public String getSizeText() {
        return txtSize;
    }

    public void setSizeText(String txtSize) {
        this.txtSize = txtSize;
    }

    public String getPinKeyCode() {
        // The pin key is built from getId, whereas getCode uses getAudiobookId.
        return "key_user_storage_prefix_pin" + audioUserData.getId();
    }

    public String getCode() {
        return String.valueOf(audioUserData.getAudiobookId());
    }

    public MagazineIssueInfo getIssueInfo() {
        return null;
    }

    /**
     * Stores the given list itself, so later changes by the caller show in getListChild, and null
     * makes it return null.
     */
    public void setListChild(List<UsageItemTarget> list) {
        children = list;
    }

    public List<UsageItemTarget> getListChild() {
        return children;
    }

    public void setDatasizeMB(long size) {
        mDatasize = size;
    }

    public long getDataSizeMB() {
        return mDatasize;
    }
}
