package melnevex.lib.data.ui;

/** A page thumbnail of the reader's data source; EPUB books have none. */
public class ThumbnailInfo {
}
