/*
 * The notifications of GetNotificationsCore. The list starts empty, but setList can replace it
 * with any list, including null, so readers cannot count on it being non-null after that.
 */
package melnevex.lib.ookbeeme.services.message;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListNotificationInfo {

    private List<NotificationsInfo> list = new ArrayList<NotificationsInfo>();

    public List<NotificationsInfo> getList() {
        return list;
    }

    public void setList(List<NotificationsInfo> list) {
        this.list = list;
    }
}
