/*
 * Keeps one shared object holding the current activity and the main screen's
 * TabNavigationListener. Fragments and dialogs use it to open tabs, the login, the library or an
 * audio book, and to show toasts or alert dialogs. init must run before any method that forwards
 * to the listener or uses the activity, or that call throws a NullPointerException. Many names are
 * aliases: the getters return this same object, and several methods only forward to showLogin,
 * showTab, reload or showMessage.
 */
package melnevex.libv3.ui.base.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import melnevex.lib.ookbeeme.service.model.AudioBook;
import melnevex.lib.ookbeeme.service.model.AudioBookInfo;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.StoreActionListener;
import melnevex.libv3.ui.base.tab.TabNavigationListener;

/**
 * Lets fragments and dialogs reach the main screen (its tab listener) and show simple messages.
 * Callers reach it under several names (getSession, getController, getDialogs, ...): all are this one object.
 */
public class DialogManager {
    /**
     * Created by the first getInstance call and never reset here; init overwrites the activity and
     * listener each time it runs.
     */
    private static DialogManager instance;
    private Activity activity;
    private TabNavigationListener tabListener;
    private StoreActionListener storeActionListener;
    private String loginType = "";

    /**
     * Synchronized, so two threads calling it at once still end up with a single instance.
     */
    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * Stores both references; every method that forwards to the listener or builds a toast or
     * dialog reads them.
     */
    public void init(Activity activity, TabNavigationListener tabListener) {
        this.activity = activity;
        this.tabListener = tabListener;
    }

    public TabNavigationListener getTabListener() {
        return tabListener;
    }

    /** The main screen's store actions (open a section, share a promotion). */
    public StoreActionListener getStoreActionListener() {
        return storeActionListener;
    }

    public void setStoreActionListener(StoreActionListener storeActionListener) {
        this.storeActionListener = storeActionListener;
    }

    public DialogManager getSession() {
        return this;
    }

    public DialogManager getController() {
        return this;
    }

    public DialogManager getCurrentPage() {
        return this;
    }

    public DialogManager getDialogs() {
        return this;
    }

    public DialogManager getDetailHandler() {
        return this;
    }

    public DialogManager getNavigator() {
        return this;
    }

    public DialogManager getListener() {
        return this;
    }

    /** How the user signed in (set by the login dialog). */
    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public void setLoginRequired(boolean isRedeemForm) {
        showLogin(isRedeemForm);
    }

    public void showLogin(boolean isRedeemForm) {
        tabListener.showLogin(isRedeemForm);
    }

    public void openLogin(boolean isRedeemForm) {
        showLogin(isRedeemForm);
    }

    public void showTab(String tab, String message) {
        // Whatever tab is given, the sub-tab passed is the library sub-tab string from resources;
        // the message toast is shown after the navigation call.
        tabListener.navigateTo(tab, activity.getString(ResourceIds.StringIds.subtab_library));
        showMessage(message);
    }

    public void openTab(String tab, String message) {
        showTab(tab, message);
    }

    public void reload(boolean forceSync, boolean gotoLibrary) {
        tabListener.refreshLibrary(forceSync, gotoLibrary);
    }

    public void openLibrary(boolean forceSync, boolean gotoLibrary) {
        reload(forceSync, gotoLibrary);
    }

    public void onLibraryChanged(boolean forceSync, boolean gotoLibrary) {
        reload(forceSync, gotoLibrary);
    }

    public void notifyFinished(boolean forceSync, boolean gotoLibrary) {
        reload(forceSync, gotoLibrary);
    }

    /** Opens the audio book's detail screen (through the main screen). */
    public void showDetail(int type, String key, String source, AudioBook book) {
        // Only the id and title are copied into the info. Action 4 is the item type for which
        // WidgetListFragment also builds an AudioBookInfo.
        AudioBookInfo info = new AudioBookInfo();
        info.setId(book.getId());
        info.setTitle(book.getTitle());
        tabListener.openItem(4, key, book.getTitle(), info);
    }

    public void showMessage(String message) {
        // Long toast shown on the activity stored by init.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public void showMessage(String title, String message) {
        // The OK button has no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showInfo(String title, String message) {
        showMessage(title, message);
    }

    public void showInfoDialog(String title, String message) {
        showMessage(title, message);
    }
}
