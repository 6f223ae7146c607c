package melnevex.lib.data;

/** A page description of the reader's data source; EPUB books have none. */
public class PageInfo {
}
