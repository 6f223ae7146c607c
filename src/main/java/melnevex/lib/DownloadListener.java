/*
 * Single-method callback through which a download hands each DownloadEvent to its observer.
 */
package melnevex.lib;

import melnevex.lib.ui.download.event.DownloadEvent;

public interface DownloadListener  {
    void  onDownloadEvent (DownloadEvent event) ;
}
