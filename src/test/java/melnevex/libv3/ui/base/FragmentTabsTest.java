/*
 * Checks the tabbed main screen end to end. Each test starts the back end as a guest or as a
 * signed-in user and launches the app, optionally through a deep link. It then clicks by visible
 * text through AppScreen and asserts the current tab name, the toolbar title, which dialogs or
 * fragments appear, what the screen text contains and how user 101's library on the back end
 * changes. Plain dialogs are read from ShadowDialog, dialog fragments through the fragment
 * manager. tearDown stops the back end and signs out after every test, so each test must have set
 * backend.
 */
package melnevex.libv3.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.NativeProtocol;
import com.shop.CartManager;

import java.io.File;
import java.nio.file.Files;

import melnevex.lib.CommonUtils;
import melnevex.lib.DownloadManager;
import melnevex.lib.PdfIssueReader;
import melnevex.lib.R;
import melnevex.lib.data.database.OrmUserLibraryDatabaseManager;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.ui.download.DownloadDialogFragment;
import melnevex.lib.ui.download.DownloadQueueDialog;
import melnevex.lib.v3.util.FileStore;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.audiodetail.AudioBookDetailFragment;
import melnevex.libv3.ui.base.pricedialog.FeedbackDialog;
import melnevex.libv3.ui.base.pricedialog.HelpDialog;
import melnevex.libv3.ui.base.pricedialog.HowToDialog;
import melnevex.libv3.ui.base.pricedialog.LoginDialog;
import melnevex.libv3.ui.base.pricedialog.ProfileEditDialog;
import melnevex.libv3.ui.base.pricedialog.PromoCodeDialog;
import melnevex.libv3.ui.base.pricedialog.PromotionShareBookDialog;
import melnevex.libv3.ui.base.pricedialog.ResetDataDialog;
import melnevex.libv3.ui.base.pricedialog.SearchDialog;
import melnevex.libv3.ui.base.shelf.MyShelfTab;
import melnevex.libv3.ui.base.tab.TopChartsFragment;
import melnevex.libv3.ui.message.MessageDialog;
import melnevex.libv3.utilities.SettingsActivity;
import melnevex.standin.BackendStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs on the same narrow, tall screen of 360 by 1400 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class FragmentTabsTest {
    /**
     * Set by start or by a test that calls AppScreen.startBackend itself; tearDown relies on it
     * being non-null.
     */
    private BackendStandIn backend;

    @After
    public void tearDown() {
        backend.stop();
        // The session comes from a static getInstance, so it is signed out here before the next
        // test starts.
        SpiceTestSupport.signOut();
    }

    /**
     * user is "email:password" for a returning signed-in user, or null for a guest; a non-null
     * link becomes the launcher intent's data.
     */
    private FragmentTabs start(String user, String link) throws Exception {
        backend = AppScreen.startBackend(user);
        return (FragmentTabs) AppScreen.launch(link);
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(ResourceIds.ViewIds.title_text)).getText().toString();
    }

    private static void openDrawer(Activity screen) throws Exception {
        // Clicks the view whose text or content description is "Menu", which opens the drawer in
        // these tests.
        AppScreen.click(screen, "Menu");
    }

    @Test
    public void startShowsTheStoreWithItsTabs() throws Exception {
        FragmentTabs screen = start(null, null);
        String text = AppScreen.text(screen);
        // A guest lands on the "book" tab titled Books.
        assertEquals("Books", title(screen));
        assertEquals("book", screen.tabPager.getCurrentTabName());
        assertTrue(text, text.contains("Library") && text.contains("Top Charts") && text.contains("Promotion") && text.contains("Search"));
        // The drawer's sections are left out of the screen text while the drawer is closed, so
        // they are checked only after opening it.
        openDrawer(screen);
        text = AppScreen.text(screen);
        assertTrue(text, text.contains("Magazines") && text.contains("Newspapers") && text.contains("Audio Books") && text.contains("Login"));
        assertFalse(text, text.contains("Logout"));
    }

    @Test
    public void signedInStartOpensTheLibraryAndCountsNotifications() throws Exception {
        // The app starts from the token saved for user 101, with no live session.
        FragmentTabs screen = start("alice@example.com:alice-pass", null);
        assertTrue(SessionManager.getInstance().isLoggedIn());
        assertEquals("library", screen.tabPager.getCurrentTabName());
        assertEquals("My Library", title(screen));
        openDrawer(screen);
        // An extra settle gives the notification count time to arrive after the drawer opens.
        AppScreen.settle();
        String text = AppScreen.text(screen);
        // text() writes one view per line in tree order, so the label followed by a line "2" means
        // the Notifications badge shows 2.
        assertTrue(text, text.contains("Notifications\n2\n"));
        AppScreen.click(screen, "Notifications");
        text = AppScreen.text(screen);
        assertTrue(text, text.contains("New issue") && text.contains("Sync"));
    }

    @Test
    public void drawerSectionsOpenTheirTabs() throws Exception {
        FragmentTabs screen = start(null, null);
        // Each pair is a drawer label and the tab name it must select; the toolbar title must then
        // equal the label.
        String[][] sections = {{"Top Charts", "top_charts"}, {"Magazines", "magazine"}, {"Categories", "categories"}, {"Browse", "browse"},
                {"Promotion", "promotion"}, {"Audio Books", "audio"}, {"Payment", "payment"}};
        for (String[] section : sections) {
            openDrawer(screen);
            AppScreen.click(screen, section[0]);
            assertEquals(section[1], screen.tabPager.getCurrentTabName());
            assertEquals(section[0], title(screen));
        }
        // After the loop the top charts fragment is still registered, with its tab name as tag.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("top_charts") instanceof TopChartsFragment);
    }

    @Test
    public void drawerActionsOpenTheirDialogsAndScreens() throws Exception {
        FragmentTabs screen = start(null, null);
        // dialogs and names are parallel arrays: names[i] is clicked, and the latest dialog must
        // then be an instance of dialogs[i][0].
        Class<?>[][] dialogs = {{HelpDialog.class}, {PromoCodeDialog.class}, {FeedbackDialog.class}, {ResetDataDialog.class}, {LoginDialog.class}};
        String[] names = {"Help", "Promo Code", "Feedback", "Reset Data", "Login"};
        // A dialog is already showing after launch; it is dismissed first so only dialogs opened
        // by the clicks below are checked.
        ShadowDialog.getLatestDialog().dismiss();
        openDrawer(screen);
        AppScreen.click(screen, "How To");
        // How To, Messages and Download Options open as fragments and are found through the
        // fragment manager; the five dialogs in the loop are checked as dialog instances.
        assertNotNull(findDialog(screen, HowToDialog.class));
        for (int i = 0; i < names.length; i++) {
            openDrawer(screen);
            AppScreen.click(screen, names[i]);
            assertTrue(names[i], dialogs[i][0].isInstance(ShadowDialog.getLatestDialog()));
            // Each dialog is dismissed so the next click acts on the screen rather than on it.
            ShadowDialog.getLatestDialog().dismiss();
        }
        openDrawer(screen);
        AppScreen.click(screen, "Messages");
        assertNotNull(findDialog(screen, MessageDialog.class));
        ShadowDialog.getLatestDialog().dismiss();
        openDrawer(screen);
        AppScreen.click(screen, "Download Options");
        assertNotNull(findDialog(screen, DownloadDialogFragment.class));
        ShadowDialog.getLatestDialog().dismiss();
        openDrawer(screen);
        AppScreen.click(screen, "Shopping Cart");
        // With nothing in the cart, the item shows a toast.
        assertEquals("Your Shopping Cart is empty.", ShadowToast.getTextOfLatestToast());
        openDrawer(screen);
        AppScreen.click(screen, "Settings");
        // Settings must start its own activity; Help Center must start a view intent for the help
        // page.
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        openDrawer(screen);
        AppScreen.click(screen, "Help Center");
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/help", link.getDataString());
    }

    /**
     * Returns the first fragment in the activity's fragment manager that is an instance of type,
     * or null; fragments nested inside other fragments are not searched.
     */
    private static Object findDialog(FragmentTabs screen, Class<?> type) {
        for (Object fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    @Test
    public void wrongThenRightSignIn() throws Exception {
        FragmentTabs screen = start(null, null);
        openDrawer(screen);
        AppScreen.click(screen, "Login");
        // The login dialog is a Dialog subclass, so it is read straight from ShadowDialog.
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResourceIds.ViewIds.login_email)).setText("alice@example.com");
        ((EditText) dialog.findViewById(ResourceIds.ViewIds.login_password)).setText("bob-pass");
        dialog.findViewById(ResourceIds.ViewIds.login_button).performClick();
        AppScreen.settle();
        // A wrong password keeps the dialog open with the error text and leaves the session signed
        // out.
        assertTrue(dialog.isShowing());
        assertEquals("Wrong e-mail or password.", ((TextView) dialog.findViewById(ResourceIds.ViewIds.login_error)).getText().toString());
        assertFalse(SessionManager.getInstance().isLoggedIn());

        ((EditText) dialog.findViewById(ResourceIds.ViewIds.login_password)).setText("alice-pass");
        dialog.findViewById(ResourceIds.ViewIds.login_button).performClick();
        AppScreen.settle();
        // The right password closes the dialog, signs in user 101, saves token.ob and switches to
        // the library tab. The drawer then shows Logout and a badge of 2.
        assertFalse(dialog.isShowing());
        assertTrue(SessionManager.getInstance().isLoggedIn());
        assertEquals(101, SessionManager.getInstance().getAccount().getUserId());
        assertTrue(new java.io.File(screen.getFilesDir(), "token.ob").exists());
        assertEquals("library", screen.tabPager.getCurrentTabName());
        openDrawer(screen);
        String text = AppScreen.text(screen);
        assertTrue(text, text.contains("Logout") && text.contains("Notifications\n2\n"));
    }

    @Test
    public void deepLinkOpensItsItemAndBackClosesIt() throws Exception {
        // The link's path names an audio issue and id=4001 selects it. The app must open that
        // item's detail fragment over the store, with the book's title as subtitle.
        FragmentTabs screen = start(null, "melnevex.melnevex://shop/audio/issue?id=4001");
        assertNotNull(findDialog(screen, AudioBookDetailFragment.class));
        assertEquals("The Quiet Harbour (Audio)",
                ((TextView) screen.findViewById(ResourceIds.ViewIds.subtitle_text)).getText().toString());
        // Back removes the detail fragment and restores the toolbar: the title is shown again and
        // the back button area is gone.
        screen.onBackPressed();
        AppScreen.settle();
        assertNull(findDialog(screen, AudioBookDetailFragment.class));
        assertEquals(View.VISIBLE, screen.findViewById(ResourceIds.ViewIds.title_text).getVisibility());
        assertEquals(View.GONE, screen.findViewById(ResourceIds.ViewIds.back_button_layout).getVisibility());
    }

    @Test
    public void aLinkWithAParameterWithoutADividerOpensItsItem() throws Exception {
        // The trailing "ref" has no '=', and the link must still open the same item.
        FragmentTabs screen = start(null, "melnevex.melnevex://shop/audio/issue?id=4001&ref");
        assertNotNull(findDialog(screen, AudioBookDetailFragment.class));
    }

    @Test
    public void thePaymentTabOpensAgainAfterTheCartFlagTurnsOn() throws Exception {
        FragmentTabs screen = start(null, null);
        openDrawer(screen);
        AppScreen.click(screen, "Payment");
        // Sets the static cart flag mid-test; the payment tab must still open after leaving it and
        // coming back.
        CartManager.isTablet = true; // as a main screen started on a tablet sets it
        openDrawer(screen);
        AppScreen.click(screen, "Top Charts");
        openDrawer(screen);
        AppScreen.click(screen, "Payment");
        assertEquals("payment", screen.tabPager.getCurrentTabName());
    }

    @Test
    public void aBookTappedInTheDistributorsListOpens() throws Exception {
        FragmentTabs screen = start(null, "melnevex.melnevex://shop/audio/issue?id=4001");
        // Clicks the distributor shown on the detail screen, then a book from its list; the
        // subtitle must change to that book.
        AppScreen.click(screen, "Sound Shelf");
        AppScreen.click(screen, "Bedtime Tales");
        assertEquals("Bedtime Tales", ((TextView) screen.findViewById(ResourceIds.ViewIds.subtitle_text)).getText().toString());
    }

    @Test
    public void aMessageAndANotificationLinkOpenTheReadingListAndTheRestoreListWhichRestoresAnItem() throws Exception {
        FragmentTabs screen = start("alice@example.com:alice-pass", null);
        // A signed-in start shows a message popup, which "Close" dismisses first.
        AppScreen.click(screen, "Close");
        openDrawer(screen);
        AppScreen.click(screen, "Messages");
        // The row text includes the leading mark the message list gives its entries, since click
        // matches whole texts exactly.
        AppScreen.click(screen, "\u25CF Thanks, Alice");
        AppScreen.click(screen, "Open");
        assertEquals("my_shelf", screen.tabPager.getCurrentTabName());
        assertTrue(AppScreen.text(screen), AppScreen.text(screen).contains("My reading"));
        // After the message's link opens the reading list, user 101's library entry B1004 on the
        // back end is true; after the restore below it must be false.
        assertTrue(backend.library(101).get("B1004"));
        openDrawer(screen);
        AppScreen.click(screen, "Notifications");
        AppScreen.click(screen, "\u25CF Sync");
        AppScreen.click(screen, "Open");
        // The restore list is the fragment added last to the activity's fragment manager.
        MyShelfTab restore = (MyShelfTab) screen.getSupportFragmentManager().getFragments().get(screen.getSupportFragmentManager().getFragments().size() - 1);
        assertEquals(MyShelfTab.ShelfMode.RESTORE, restore.mode);
        // Select all, then the selection count button, then confirming the alert restores the
        // listed items.
        restore.getView().findViewById(R.id.select_all).performClick();
        restore.getView().findViewById(R.id.selection_count).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppScreen.settle();
        assertFalse(backend.library(101).get("B1004"));
        AppScreen.click(screen, "Library");
        // Three parts means two lines reading exactly Harbour. For example,
        // "A\nHarbour\nB\nHarbour\nC" splits into A, B and C. A match on the text's last line
        // leaves only an empty trailing part, which split drops.
        assertEquals(AppScreen.text(screen), 3, AppScreen.text(screen).split("\nHarbour\n").length);
    }

    @Test
    public void toolbarAndFooterOpenSearchDownloadsAndSections() throws Exception {
        FragmentTabs screen = start(null, null);
        // Search and Downloads are clicked by their text or description and both open as
        // fragments.
        AppScreen.click(screen, "Search");
        assertNotNull(findDialog(screen, SearchDialog.class));
        ShadowDialog.getLatestDialog().dismiss();
        AppScreen.click(screen, "Downloads");
        assertNotNull(findDialog(screen, DownloadQueueDialog.class));
        ShadowDialog.getLatestDialog().dismiss();
        // The footer title button is pressed by id; the list it shows offers Newspapers, which
        // must select the newspaper tab.
        screen.findViewById(ResourceIds.ViewIds.footerTitleButton).performClick();
        AppScreen.settle();
        AppScreen.click(screen, "Newspapers");
        assertEquals("newspaper", screen.tabPager.getCurrentTabName());
        assertEquals("Newspapers", title(screen));
    }

    @Test
    public void backClosesTheDrawerThenAsksToExit() throws Exception {
        FragmentTabs screen = start(null, null);
        openDrawer(screen);
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(ResourceIds.ViewIds.drawer_layout);
        // The drawer is open after openDrawer; the first back only closes it.
        assertTrue(drawer.isDrawerOpen(screen.findViewById(ResourceIds.ViewIds.left_drawer)));
        screen.onBackPressed();
        AppScreen.settle();
        assertFalse(drawer.isDrawerOpen(screen.findViewById(ResourceIds.ViewIds.left_drawer)));
        screen.onBackPressed();
        AppScreen.settle();
        // The second back shows the exit question and leaves the activity running.
        assertTrue(AppScreen.text(screen), AppScreen.text(screen).contains("Do you want to exit?"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void logoutReturnsToTheGuestStore() throws Exception {
        FragmentTabs screen = start("alice@example.com:alice-pass", null);
        openDrawer(screen);
        AppScreen.click(screen, "Logout");
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertEquals("book", screen.tabPager.getCurrentTabName());
        // Logout must also delete the saved token file and return to the book tab.
        assertFalse(new java.io.File(screen.getFilesDir(), "token.ob").exists());
        openDrawer(screen);
        assertTrue(AppScreen.text(screen).contains("Login"));
    }

    @Test
    public void paymentResultsShowSuccessPendingOrNoResult() throws Exception {
        FragmentTabs screen = start(null, null);
        // results and shown are parallel arrays. Each result, sent as the "result" extra with
        // request code 101, must bring up the matching text; the third must show the
        // no-transaction message.
        String[] results = {"Melnevex Paymant Result: Payment Success", "Melnevex Paymant Result: Payment Pending", "noresult"};
        String[] shown = {"Thank you.", "Transaction created successful.", "No transaction was made"};
        for (int i = 0; i < results.length; i++) {
            screen.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("result", results[i]));
            AppScreen.settle();
            assertTrue(AppScreen.text(screen), AppScreen.text(screen).contains(shown[i]));
            // Dismissed so the next round reads the new dialog rather than this one.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void browseEntersACategoryAndBackLeavesIt() throws Exception {
        FragmentTabs screen = start(null, null);
        openDrawer(screen);
        AppScreen.click(screen, "Browse");
        AppScreen.click(screen, "History");
        String text = AppScreen.text(screen);
        // Entering History shows its books and hides the category list, which includes Fiction;
        // back must reverse both.
        assertTrue(text, text.contains("Roads of Salt") && !text.contains("Fiction"));
        screen.onBackPressed();
        AppScreen.settle();
        text = AppScreen.text(screen);
        assertTrue(text, text.contains("Fiction") && !text.contains("Roads of Salt"));
    }

    @Test
    public void promotionsOpenTheShareDialogAndACodeIsRedeemed() throws Exception {
        FragmentTabs screen = start("alice@example.com:alice-pass", null);
        // The footer's third button opens the promotions list. Its entry is matched by its exact
        // text, double space included.
        screen.findViewById(ResourceIds.ViewIds.footerThirdButton).performClick();
        AppScreen.settle();
        AppScreen.click(screen, "Share and read free  Free");
        assertNotNull(findDialog(screen, PromotionShareBookDialog.class));
        ShadowDialog.getLatestDialog().dismiss();
        openDrawer(screen);
        AppScreen.click(screen, "Promo Code");
        PromoCodeDialog dialog = (PromoCodeDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResourceIds.ViewIds.form_first)).setText("SHARE7");
        // Redeeming the code must add B1003 to user 101's library on the back end and close the
        // dialog.
        dialog.findViewById(ResourceIds.ViewIds.dialog_action).performClick();
        AppScreen.settle();
        assertTrue(backend.library(101).containsKey("B1003"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sharingAPromotionGivesItsBookOnce() throws Exception {
        FragmentTabs screen = start("alice@example.com:alice-pass", null);
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // Shares twice: the first share must add the book and the second must report that it is
        // already there. Each answer is accepted either on the screen or as the latest toast.
        for (String answer : new String[] {"Small Kindness was added to your library.", "Small Kindness is already in your library."}) {
            screen.findViewById(ResourceIds.ViewIds.footerThirdButton).performClick();
            AppScreen.settle();
            AppScreen.click(screen, "Share and read free  Free");
            AppScreen.click(screen, "Share to get this book");
            // The share request that was started for a result is read back and answered with a
            // result built from it without an error, under request code 999.
            Intent facebook = shadowOf(screen).getNextStartedActivityForResult().intent;
            screen.onActivityResult(999, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(facebook, new Bundle(), null));
            AppScreen.settle();
            assertTrue(AppScreen.text(screen) + ShadowToast.getTextOfLatestToast(),
                    AppScreen.text(screen).contains(answer) || answer.equals(ShadowToast.getTextOfLatestToast()));
        }
        // Either way, B1003 ends up as a key in the library.
        assertTrue(backend.library(101).containsKey("B1003"));
    }

    @Test
    public void aPausedDownloadIsSavedAndComesBackAtTheNextStart() throws Exception {
        FragmentTabs screen = start("alice@example.com:alice-pass", null);
        // Reads M2001 from user 101's local library database and queues it for download through a
        // PdfIssueReader.
        UserLibraryInfo issue = OrmUserLibraryDatabaseManager.getInstance(screen, "101").getUserLibraryInfoByIssueCode("M2001");
        DownloadManager.getInstance().insertItem(new PdfIssueReader("101", screen, issue, null, false), false);
        // Closing the activity must save the queue. clearAll then empties it in memory, so an item
        // found after relaunch can only come from what was saved.
        AppScreen.close();
        DownloadManager.getInstance().clearAll();
        assertTrue(DownloadManager.getInstance().getAllItems().isEmpty());
        Activity again = AppScreen.launch(null);
        assertEquals("M2001", DownloadManager.getInstance().getAllItems().get(0).getProgressView().getIssueCode());
        // The relaunched screen must show a download count of 1.
        assertEquals("1", ((TextView) again.findViewById(ResourceIds.ViewIds.download_count_text)).getText().toString());
    }

    @Test
    public void savedMessagesAreCountedAndANewUserMessagePopsUpAtStart() throws Exception {
        backend = AppScreen.startBackend("alice@example.com:alice-pass");
        // The preferences are written after startBackend and before launch, so the app finds them
        // at start: app message 3 is read, 2 and 1 are not, and user message 5 is read.
        CommonUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_app_message", "[{\"id\":3,\"read\":true},{\"id\":2},{\"id\":1}]").commit();
        CommonUtils.getUserPreferences(RuntimeEnvironment.getApplication(), 101).edit()
                .putString("key_user_message", "[{\"id\":5,\"read\":true}]").commit();
        FragmentTabs screen = (FragmentTabs) AppScreen.launch(null);
        MessageDialog popup = (MessageDialog) findDialog(screen, MessageDialog.class);
        // The popup's first row must be exactly this text, mark included.
        assertEquals("\u25CF Thanks, Alice", ((ListView) popup.getView().findViewById(ResourceIds.ViewIds.dialog_list)).getAdapter().getItem(0));
        popup.dismiss();
        openDrawer(screen);
        // With these saved lists, the drawer must count 3 messages.
        assertTrue(AppScreen.text(screen), AppScreen.text(screen).contains("Messages\n3\n"));
    }

    @Test
    public void aTokenTheBackEndRefusesSignsOutAtStartAndAsksToSignIn() throws Exception {
        backend = AppScreen.startBackend("alice@example.com:alice-pass");
        File token = new File(RuntimeEnvironment.getApplication().getFilesDir(), "token.ob");
        // In the saved token JSON, every run from tok- up to the next quote becomes tok-forged,
        // and the rest is kept.
        FileStore.write(token, new String(Files.readAllBytes(token.toPath()), "UTF-8").replaceAll("tok-[^\"]*", "tok-forged").getBytes());
        FragmentTabs screen = (FragmentTabs) AppScreen.launch(null);
        // Once the token is refused at start, the app is signed out on the book tab with the login
        // dialog shown.
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertEquals("book", screen.tabPager.getCurrentTabName());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void profileEditSavesTheNewName() throws Exception {
        FragmentTabs screen = start("alice@example.com:alice-pass", null);
        openDrawer(screen);
        AppScreen.click(screen, "Edit Profile");
        ProfileEditDialog dialog = (ProfileEditDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResourceIds.ViewIds.form_first)).setText("Alice R.");
        // form_first holds the new name and dialog_action saves it; the name must then be in the
        // session's account profile and the dialog closed.
        dialog.findViewById(ResourceIds.ViewIds.dialog_action).performClick();
        AppScreen.settle();
        assertFalse(dialog.isShowing());
        assertEquals("Alice R.", SessionManager.getInstance().getAccount().getProfile().getName());
    }
}
