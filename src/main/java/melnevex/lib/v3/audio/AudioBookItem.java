/*
 * Lets download listeners identify an audio book by its issue code and issue type.
 */
package melnevex.lib.v3.audio;

/** The audio book an AudioDownloadItem fetches, as its listeners see it. */
public interface AudioBookItem {

    String getIssueCode();

    int getMagazineIssueType();
}
