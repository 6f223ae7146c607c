/*
 * Jackson model of a library list: the JSON items array fills issues, and magazines is a derived
 * index that is not serialized. The index is only as current as the last makeGroupMagazine call,
 * so code that changes issues must regroup before reading it.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The issues of a library list, and (after makeGroupMagazine) the same issues grouped by magazine code in
 * the order each magazine first appears.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListLibraryIssue implements Serializable {
    @JsonProperty("items")
    private List<LibraryIssueInfo> issues = new ArrayList<LibraryIssueInfo>();
    @JsonIgnore
    private Map<String, List<LibraryIssueInfo>> magazines = new LinkedHashMap<String, List<LibraryIssueInfo>>();

    public void makeGroupMagazine() {
        // Clearing first means a repeat call after issues change does not add entries twice.
        magazines.clear();
        for (LibraryIssueInfo issue : issues) {
            // Issues with a null magazine code are grouped under the null key, which LinkedHashMap
            // allows.
            List<LibraryIssueInfo> group = magazines.get(issue.getMagazineCode());
            if (group == null) {
                group = new ArrayList<LibraryIssueInfo>();
                magazines.put(issue.getMagazineCode(), group);
            }
            // Within a group, issues keep their list order. For example, codes A, B, A give A:
            // [1st, 3rd] and B: [2nd].
            group.add(issue);
        }
    }

    public ListLibraryIssue cloneObject() {
        ListLibraryIssue copy = new ListLibraryIssue();
        // Copies the list but not the issues in it, so both lists share the same LibraryIssueInfo
        // objects.
        copy.issues.addAll(issues);
        // Regroups the copy so its index matches its own list and does not share this object's
        // map.
        copy.makeGroupMagazine();
        return copy;
    }
}
