/*
 * Contract the main screen implements for tabs, dialogs and fragments. It covers switching tab and
 * sub-tab, login and logout, library refresh, opening an item, and a message count kept as a
 * string.
 */
package melnevex.libv3.ui.base.tab;

import melnevex.lib.ookbeeme.service.model.AudioBookInfo;
import melnevex.libv3.ui.base.tabs.TabHost;

/**
 * What the tabs, dialogs and fragments ask of the main screen.
 */
public interface TabNavigationListener extends TabHost {
    void navigateTo(String tab, String subTab);

    String getCurrentTabTag();

    void logout();

    void showLogin(boolean isRedeemForm);

    void refreshLibrary(boolean forceSync, boolean gotoLibrary);

    void showQuickSettings(String message);

    void openItem(int action, String params, String bookName, AudioBookInfo item);

    void setMessageCount(String count);

    String getMessageCount();
}
