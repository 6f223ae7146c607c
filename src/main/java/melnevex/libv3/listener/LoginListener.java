/*
 * Covers sign-in (with the user's info and a finished flag), registration, the sign-in method
 * used, and sharing a promotion code with its book.
 */
package melnevex.libv3.listener;

import melnevex.lib.config.UserInfo;
import melnevex.lib.ookbeeme.service.response.BookPromotion;

/**
 * What the login and promotion dialogs report to the main screen.
 */
public interface LoginListener {
    void onLoggedIn(UserInfo userInfo, boolean finished);

    void onRegistered();

    void onLoggedInWith(String method);

    void onSharePromotion(String promotionCode, BookPromotion bookPromotion);
}
