package melnevex.lib.data;

/** The page list of an issue for the reader's data source; EPUB books have none. */
public class PListInfo {
}
