package melnevex.lib.v3.util;

/** The content folders of downloaded issues: FileHelper.getIssueDir under the storage root. */
public class IssuePaths extends FileHelper {
}
