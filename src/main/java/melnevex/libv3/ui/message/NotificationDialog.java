/*
 * Shows the notification list handed in at creation, with a dot before unread titles and an
 * empty-state text when there are none. Tapping a row marks it read, saves the whole list to the
 * user's preferences, passes the same list object back to the listener and rebuilds the rows. It
 * then shows the notification, with an Open button when it has a link. Each rebuild reports the
 * new unread count through the listener.
 */
package melnevex.libv3.ui.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import melnevex.lib.CommonUtils;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.services.message.ListNotificationInfo;
import melnevex.lib.ookbeeme.services.message.NotificationsInfo;
import melnevex.libv3.ResourceIds;

/**
 * The signed-in user's notifications (as last loaded by the main screen); opening one marks it read
 * (saved under key_offline_notification) and can open its item.
 */
public class NotificationDialog extends DialogFragment {
    private ListNotificationInfo notifications;
    private NotificationListener listener;
    private ArrayAdapter<String> adapter;

    /**
     * This factory fills the fields directly. A null list becomes an empty ListNotificationInfo,
     * so onCreateView and refresh never see null.
     */
    public static NotificationDialog newInstance(ListNotificationInfo notifications, NotificationListener listener) {
        NotificationDialog dialog = new NotificationDialog();
        dialog.notifications = notifications != null ? notifications : new ListNotificationInfo();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.dialog_list, container, false);
        ((TextView) view.findViewById(ResourceIds.ViewIds.dialog_title)).setText("Notifications");
        // The empty-state text only adds to the view; the list is still wired up and just has no
        // rows.
        if (notifications.getList().isEmpty()) {
            TextView empty = (TextView) view.findViewById(ResourceIds.ViewIds.dialog_message);
            empty.setText("You have no notifications.");
            empty.setVisibility(View.VISIBLE);
        }
        view.findViewById(ResourceIds.ViewIds.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ListView list = (ListView) view.findViewById(ResourceIds.ViewIds.dialog_list);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // refresh builds the rows in list order, so the position indexes the list
                // directly.
                open(notifications.getList().get(position));
            }
        });
        refresh();
        return view;
    }

    private void open(final NotificationsInfo item) {
        item.setRead(true);
        // Writes the whole list, not only the tapped item, and replaces the copy saved for the
        // signed-in user's id; commit makes the write synchronous.
        CommonUtils.getUserPreferences(getActivity(), SessionManager.getInstance().getAccount().getUserId()).edit()
                .putString("key_offline_notification", new Gson().toJson(notifications.getList())).commit();
        // Passes back the same object, which now holds the read flag, so the main screen sees the
        // change without reloading.
        listener.onNotificationsLoaded(notifications);
        refresh();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(item.getTitle()).setMessage(item.getMessage())
                .setNegativeButton("Close", null);
        if (item.getLinkUrl() != null && !item.getLinkUrl().isEmpty()) {
            builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    // Uses action 0, with the link as params and the title as the name, just as
                    // MessageDialog does.
                    listener.openItem(0, item.getLinkUrl(), item.getTitle(), null);
                }
            });
        }
        builder.show();
    }

    private void refresh() {
        adapter.clear();
        int unread = 0;
        for (NotificationsInfo item : notifications.getList()) {
            adapter.add((item.isRead() ? "" : "\u25CF ") + item.getTitle());
            unread += item.isRead() ? 0 : 1;
        }
        // For example, 4 items with 1 read report "3".
        listener.setNotificationCount(String.valueOf(unread));
    }
}
