/*
 * The messages of GetMessageCore. The list starts empty, so a reader gets an empty list rather
 * than null when no messages arrive.
 */
package melnevex.lib.ookbeeme.services.message;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListMessageInfo {

    private List<MessageInfo> list = new ArrayList<MessageInfo>();

    public List<MessageInfo> getList() {
        return list;
    }
}
