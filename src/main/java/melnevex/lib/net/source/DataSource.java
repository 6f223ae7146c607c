/*
 * A contract only. Implementations supply the issue's PListInfo, thumbnails and pages (as a list,
 * a count and a map keyed by Integer), along with the epublib Book. They also report the download
 * state through the ready, downloading, cancel and start checks, plus two progress figures and
 * resume.
 */
package melnevex.lib.net.source;

import java.util.List;
import java.util.Map;

import nl.siegmann.epublib.domain.Book;

import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.ui.download.event.DownloadEvent;
import melnevex.lib.ui.download.event.StateChangeListener;

/** The content that feeds a reader: its issue, pages and book, and its download state. */
public interface DataSource {
    DownloadEvent getProgressView();

    PListInfo getPListInfo();

    List<ThumbnailInfo> getThumbnails();

    List<PageInfo> getPages();

    int getPageCount();

    Map<Integer, PageInfo> getPageMap();

    boolean isReady();

    boolean isDownloading();

    boolean canCancel();

    boolean canStart();

    void setStateChangeListener(StateChangeListener listener);

    void resume();

    int getProgress();

    int getMaxProgress();

    Book getBook();
}
