/*
 * Callbacks the notification dialog uses to report unread counts, the updated list and item
 * opening to its host.
 */
package melnevex.libv3.ui.message;

import melnevex.lib.ookbeeme.service.model.AudioBookInfo;
import melnevex.lib.ookbeeme.services.message.ListNotificationInfo;

/**
 * What the notification dialog reports to the main screen.
 */
public interface NotificationListener {
    /**
     * The count arrives as text, for example "3".
     */
    void setNotificationCount(String count);

    String getNotificationCount();

    void onNotificationsLoaded(ListNotificationInfo notifications);

    void openItem(int action, String params, String bookName, AudioBookInfo item);
}
