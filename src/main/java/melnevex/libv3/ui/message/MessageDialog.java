/*
 * Shows a dialog that lists app-wide messages and, when the user is signed in, per-user messages
 * fetched through the shop service. If setMessage was called first, it shows a single text with an
 * optional Login button instead. Each fetched list is merged with its saved copy in preferences so
 * read flags survive, then saved back; when a fetch fails, the saved copy is shown. The two list
 * objects also act as keys that choose the preferences file and key, and every change ends in
 * refresh, which rebuilds the rows and reports the unread count.
 */
package melnevex.libv3.ui.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.CommonUtils;
import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.services.message.GetMessageCore;
import melnevex.lib.ookbeeme.services.message.MessageInfo;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.ui.base.tab.TabNavigationListener;

/**
 * The app's messages (and the signed-in user's), newest first. Read flags are kept in the preferences the main screen
 * counts its badge from (key_app_message, key_user_message); a single message can be shown instead (setMessage).
 */
public class MessageDialog extends DialogFragment {
    private final boolean isNew;
    private final TabNavigationListener tabListener;
    private final SpiceManager spiceManager;
    private final FragmentActivity activity;
    /**
     * When non-null, onCreateView switches to single-message mode, so it must be set through
     * setMessage before the view is created.
     */
    private String description;
    private boolean isLogin;
    /**
     * Never reassigned, because prefs and key tell the two lists apart by reference. If this list
     * were replaced, the app messages would go to the user store and key.
     */
    private final List<MessageInfo> appMessages = new ArrayList<MessageInfo>();
    private final List<MessageInfo> userMessages = new ArrayList<MessageInfo>();
    private ArrayAdapter<String> adapter;

    public MessageDialog(boolean isNew, TabNavigationListener tabListener, SpiceManager spiceManager, FragmentActivity activity) {
        this.isNew = isNew;
        this.tabListener = tabListener;
        this.spiceManager = spiceManager;
        this.activity = activity;
    }

    public void setMessage(boolean isLogin, String description) {
        this.isLogin = isLogin;
        this.description = description;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.dialog_list, container, false);
        TextView title = (TextView) view.findViewById(ResourceIds.ViewIds.dialog_title);
        view.findViewById(ResourceIds.ViewIds.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Single-message mode returns before the list and adapter are set up, so no loading or
        // refresh happens.
        if (description != null) {
            title.setText("Message");
            TextView message = (TextView) view.findViewById(ResourceIds.ViewIds.dialog_message);
            message.setText(description);
            message.setVisibility(View.VISIBLE);
            if (isLogin) {
                Button login = (Button) view.findViewById(ResourceIds.ViewIds.dialog_action);
                login.setText("Login");
                login.setVisibility(View.VISIBLE);
                login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        tabListener.showLogin(false);
                    }
                });
            }
            return view;
        }
        // isNew changes only the title.
        title.setText(isNew ? "New Messages" : "Messages");
        ListView list = (ListView) view.findViewById(ResourceIds.ViewIds.dialog_list);
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows list user messages first, then app messages, in the same order refresh
                // uses. With 2 user and 3 app messages, position 3 maps to appMessages.get(1).
                open(position < userMessages.size() ? userMessages.get(position) : appMessages.get(position - userMessages.size()));
            }
        });
        // App messages load for everyone. User messages load only with a session, since that
        // request needs the access token and the user list is stored by user id.
        load(ObServiceContext.getInstance().requestMessageInfo(PaymentMethods.appCode, "0", "n", 25, false), appMessages);
        if (SessionManager.getInstance().isLoggedIn()) {
            load(ObServiceContext.getInstance().requestUserMessageInfo(PaymentMethods.appCode,
                    SessionManager.getInstance().getAccount().getToken().getAccessToken(), "0", "n", 25, false), userMessages);
        }
        return view;
    }

    private void load(com.octo.android.robospice.request.SpiceRequest<GetMessageCore> request, final List<MessageInfo> into) {
        spiceManager.execute(request, new RequestListener<GetMessageCore>() {
            @Override
            public void onRequestSuccess(GetMessageCore core) {
                // The saved copy is read before the list is replaced, so the old read flags can be
                // carried over.
                List<MessageInfo> saved = read(into);
                for (MessageInfo message : core.getData().getList()) {
                    for (MessageInfo old : saved) {
                        // Matches by id. A message with no saved match keeps the read flag the
                        // server sent.
                        if (old.getId() == message.getId()) {
                            message.setRead(old.isRead());
                        }
                    }
                }
                // The list is refilled in place and not reassigned, which keeps its identity for
                // prefs and key.
                into.clear();
                into.addAll(core.getData().getList());
                // Saved at once so the merged read flags become the starting point for the next
                // load.
                save(into);
                refresh();
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                // The list is cleared before read(into), which uses the list only to pick the
                // store, so the saved copy is what remains. If nothing was saved, the list ends up
                // empty.
                into.clear();
                into.addAll(read(into));
                refresh();
            }
        });
    }

    private void open(final MessageInfo message) {
        message.setRead(true);
        // contains decides the store; a message that is not in the app list is saved with the user
        // list.
        save(appMessages.contains(message) ? appMessages : userMessages);
        // Refreshes before the detail alert opens, so the dot and the count update right away.
        refresh();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(message.getTitle()).setMessage(message.getMessage())
                .setNegativeButton("Close", null);
        // Open is offered only for a non-empty link. It dismisses this dialog first, then hands
        // the link to the tab listener with action 0.
        if (message.getLinkUrl() != null && !message.getLinkUrl().isEmpty()) {
            builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    tabListener.openItem(0, message.getLinkUrl(), message.getTitle(), null);
                }
            });
        }
        builder.show();
    }

    private void refresh() {
        adapter.clear();
        int unread = 0;
        // Uses the same user-then-app order the click handler depends on.
        for (List<MessageInfo> messages : new List[] {userMessages, appMessages}) {
            for (MessageInfo message : messages) {
                // Unread rows get a dot prefix, and read rows show the bare title.
                adapter.add((message.isRead() ? "" : "\u25CF ") + message.getTitle());
                unread += message.isRead() ? 0 : 1;
            }
        }
        // Counts both lists together: 1 unread user message and 2 unread app messages report "3".
        tabListener.setMessageCount(String.valueOf(unread));
    }

    private SharedPreferences prefs(List<MessageInfo> messages) {
        Account account = SessionManager.getInstance().getAccount();
        // App messages use the app preferences, and user messages use the signed-in user's
        // preferences. The account is looked up in both cases but used only for the user list.
        return messages == appMessages ? CommonUtils.getAppPreferences(activity) : CommonUtils.getUserPreferences(activity, account.getUserId());
    }

    private String key(List<MessageInfo> messages) {
        return messages == appMessages ? "key_app_message" : "key_user_message";
    }

    private List<MessageInfo> read(List<MessageInfo> messages) {
        String json = prefs(messages).getString(key(messages), "");
        // When nothing has been saved yet, returns a new empty list instead of parsing.
        if (json.isEmpty()) {
            return new ArrayList<MessageInfo>();
        }
        return new Gson().fromJson(json, new TypeToken<List<MessageInfo>>() {}.getType());
    }

    private void save(List<MessageInfo> messages) {
        // commit writes synchronously, so the saved copy is in place before refresh runs.
        prefs(messages).edit().putString(key(messages), new Gson().toJson(messages)).commit();
    }
}
