package melnevex.lib.v3.data;

/**
 * Read-only accessors only; implementations supply every value.
 */
public interface BookInfo2 {
    String getTitle();
    String getAuthor();
    String getCoverUrl();
    String getDescription();
    String getCode();
    double getPrice();
    boolean isDownloaded();
    boolean isFree();
    String getPath();
    String getType();
    String getStatus();
    int getCount();
}
