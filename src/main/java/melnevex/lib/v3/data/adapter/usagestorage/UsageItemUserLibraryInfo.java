/*
 * Wraps a UserLibraryInfo as a storage-usage row, taking text, cover, codes and magazine type from
 * it and storing only size text, download text and data size. It reports no library issue info and
 * rebuilds a MagazineIssueInfo from the library fields each time one is requested.
 */
package melnevex.lib.v3.data.adapter.usagestorage;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;

public class UsageItemUserLibraryInfo implements UsageItemTarget {

		/**
		 * Both stay null until their setters run, unlike the other adapters' empty-string
		 * defaults.
		 */
		private String txtSize;
		private String download;
		private List<UsageItemTarget> emptyArrayList = new ArrayList<UsageItemTarget>();
		private  UserLibraryInfo libraryInfo ;
		private long mDatasize = 0;

		public UsageItemUserLibraryInfo(UserLibraryInfo libraryInfos) {
			libraryInfo =libraryInfos ;
		}


		@Override
		public int getItemType() {
			// Exact, case-sensitive match: only "Audio" gives the audio book type, any other text
			// the book type, and a null item type throws NullPointerException.
			return libraryInfo.getItemType().equals("Audio")?UsageItemTarget.TYPE_USAGE_AUDIO_BOOK_ITEM:UsageItemTarget.TYPE_USAGE_BOOK_ITEM;
		}

		@Override
		public int getMagazineIssueType() {
			return libraryInfo.getMagazineIssueType();
		}

		@Override
		public LibraryIssueInfo getLibraryIssueInfo() {
			return null;
		}

		@Override
		public MagazineIssueInfo getIssueInfo() {
			// A new object per call, so changes a caller makes to it are not kept; epub items get
			// the format entry "3" added.
			MagazineIssueInfo issueInfo = new MagazineIssueInfo();
			issueInfo.setMagazineIssueCode(libraryInfo.getIssueCode());
			if (libraryInfo.isEpubFormat())
				issueInfo.getListSupportFormat().add("3");
			issueInfo.setHeadCode(libraryInfo.getMagazineCode());
			issueInfo.setMagazineType(libraryInfo.getMagazineIssueType());
			return issueInfo;
		}

		@Override
		public boolean isLibraryItem() {
			return false;
		}

		@Override
		public String getText() {
			return libraryInfo.getMagazineName();
		}

		@Override
		public String getDownload() {
			return download;
		}

		public void setDownload(String s) {
			download = s;
		}

		@Override
		public String getPathPic() {
			return libraryInfo.getCoverUrl();
		}

		@Override
		public String getSizeText() {
			return txtSize;
		}

		public void setSizeText(String s) {
			txtSize = s;
		}

		@Override
		public String getPinKeyCode() {
			// Code and pin key share the issue code: "I9" gives "key_user_storage_prefix_pinI9".
			return "key_user_storage_prefix_pin" + libraryInfo.getIssueCode();
		}

		@Override
		public String getCode() {
			return libraryInfo.getIssueCode();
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
