/*
 * Keeps the session file. init restores a session from it when none is active, refresh folds the
 * back end's profile into the token and rewrites the file, and clear deletes it. init must come
 * first, since it alone sets the file the other two use.
 */
package melnevex.libv3.utilities;

import android.content.Context;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import melnevex.lib.StreamUtil;
import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.ServiceCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.response.AuthToken;
import melnevex.lib.ookbeeme.service.response.ProfileResponse;
import melnevex.lib.v3.util.FileStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's data: restored from files/token.ob at start, refreshed from the back end, cleared on logout.
 */
public class UserDataManager {
    private static UserDataManager instance;
    private File tokenFile;

    public static synchronized UserDataManager getInstance() {
        if (instance == null) {
            instance = new UserDataManager();
        }
        return instance;
    }

    public void init(Context context) {
        tokenFile = new File(context.getFilesDir(), "token.ob");
        // A running session wins: the file is read only when no one is logged in and the file
        // exists.
        if (!SessionManager.getInstance().isLoggedIn() && tokenFile.exists()) {
            try {
                FileInputStream in = new FileInputStream(tokenFile);
                try {
                    // The whole file is decoded as UTF-8 JSON, and the token inside it restores
                    // the session.
                    Account account = Account.fromTokenJson(new JSONObject(new String(StreamUtil.readAll(in), "UTF-8")));
                    SessionManager.getInstance().setSession(account, account.getToken());
                } finally {
                    in.close();
                }
            } catch (IOException | JSONException e) {
                // An unreadable or malformed file is only logged; the user stays signed out.
                Log.w("UserDataManager", "cannot restore the session", e);
            }
        }
    }

    public void refresh(SpiceManager spiceManager) {
        spiceManager.execute(SessionManager.getInstance().getService().authentication().requestProfile(),
                new ServiceCallback<ProfileResponse>() {
                    @Override
                    public void onSuccess(ProfileResponse response) {
                        Account account = SessionManager.getInstance().getAccount();
                        // Needs both profile data and a current token; otherwise nothing changes.
                        if (response.getData() != null && account.getToken() != null) {
                            AuthToken token = account.getToken();
                            // The new token keeps the user id and access token and carries the
                            // profile; the JSON written from it lets the next init restore all
                            // three.
                            account.setToken(new AuthToken(token.getUserId(), token.getAccessToken(), response.getData()));
                            FileStore.write(tokenFile, account.getTokenJson().toString().getBytes());
                        }
                    }

                    @Override
                    public void onFailure(ServiceError error) {
                        Log.w("UserDataManager", "profile: " + error);
                    }
                });
    }

    public void clear() {
        // Only the file goes, so a later init has nothing to restore.
        tokenFile.delete();
    }
}
