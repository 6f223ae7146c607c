/*
 * At construction, loads the comma-joined codes stored under key issue_collection_<type> in the
 * preferences file issues_<userKey>. Callers edit the list from getIssueList().getCodes() in place
 * and must call save() for the changes to persist.
 */
package melnevex.lib.store.issue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.text.TextUtils;

/** The issue codes of one item type the signed-in user holds on this device, kept in the user's preferences. */
public class IssueCollection {

    private final Context context;
    private final String key;
    private final String userKey;
    private final IssueList issueList = new IssueList();

    public IssueCollection(Context context, String userKey, int type) {
        this.context = context;
        this.key = "issue_collection_" + type;
        this.userKey = userKey;
        String saved = prefs(userKey).getString(key, "");
        // Without this check, "".split(",") would yield one empty code.
        if (!saved.isEmpty()) {
            // split drops trailing empty parts, so "A,B," loads as [A, B]. A code that itself
            // contains a comma would be cut in two.
            issueList.codes.addAll(Arrays.asList(saved.split(",")));
        }
    }

    private android.content.SharedPreferences prefs(String user) {
        return context.getSharedPreferences("issues_" + user, Context.MODE_PRIVATE);
    }

    public IssueList getIssueList() {
        return issueList;
    }

    public void save() {
        // commit() writes synchronously and blocks until the value is stored; the list [A, B] is
        // saved as "A,B".
        prefs(userKey).edit().putString(key, TextUtils.join(",", issueList.codes)).commit();
    }

    public static class IssueList {
        private final List<String> codes = new ArrayList<String>();

        public List<String> getCodes() {
            return codes;
        }
    }
}
