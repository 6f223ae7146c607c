/*
 * Common row model for the storage-usage list, implemented by the book, library-info and audio
 * adapters: item-type constants plus getters for display text, cover path, size, pin key, code,
 * optional issue info, child rows and data size.
 */
package melnevex.lib.v3.data.adapter.usagestorage;

import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;

public interface UsageItemTarget {

	public final static int TYPE_USAGE_BOOK_ITEM = 1;
	public final static int TYPE_USAGE_AUDIO_BOOK_ITEM = 2;
	public final static int TYPE_SETTING_SECTION = 0;
	public final static int TYPE_USAGE_ITEM_SEPARATOR = 3;
	/**
	 * Shares value 0 with TYPE_SETTING_SECTION, so getItemType alone cannot tell a chapter row
	 * from a setting section.
	 */
	public final static int TYPE_USAGE_AUDIO_CHAPTER = 0;

	public int getItemType();

	public int getMagazineIssueType();

	public LibraryIssueInfo getLibraryIssueInfo();

	public boolean isLibraryItem();

	public String getText();

	public String getDownload();

	public String getPathPic();

	public String getSizeText();

	public String getPinKeyCode();

	public String getCode();

	public MagazineIssueInfo getIssueInfo();

	public List<UsageItemTarget> getListChild();

	public long getDataSizeMB();
}
