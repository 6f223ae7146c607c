/*
 * Drives the app in Robolectric the way a user would. startBackend prepares the back end and can
 * leave a saved sign-in token. launch follows the launcher intent through the first activity to
 * the screen it opens, and settle advances the main looper until background work ends. The last
 * started activity and its controller are kept in static fields: settle uses them to keep drawing
 * the screen, and close uses them to tear it down. text, png, top and click then read or act on
 * whatever is showing, preferring a shown dialog over the activity.
 */
package melnevex.libv3.ui.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import melnevex.lib.ookbeeme.service.Account;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.v3.util.FileStore;
import melnevex.standin.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user starts it: the back-end stand-in, then the launcher's intent, and reads what the screen shows.
 */
public final class AppScreen {
    /**
     * The screen that settle draws on each pass; launch sets it and close clears it, so after
     * close settle only runs the looper.
     */
    private static Activity current;
    /**
     * Controller of the most recently started activity; start overwrites it, so after launch it
     * holds the second activity and close never reaches the first.
     */
    private static ActivityController<? extends Activity> controller;

    private AppScreen() {
    }

    /** Starts the stand-in and binds RoboSpice's service; a user ("email:password") is signed in as a returning user. */
    public static BackendStandIn startBackend(String user) throws Exception {
        BackendStandIn backend = SpiceTestSupport.startBackend();
        SpiceTestSupport.bindSpiceService();
        if (user != null) {
            // The limit of 2 splits at the first colon only, so "a@b:x:y" gives the password
            // "x:y"; a user string with no colon fails on login[1].
            String[] login = user.split(":", 2);
            Account account = SpiceTestSupport.signIn(login[0], login[1]);
            // The account's token JSON is written to token.ob in the files directory before
            // signing out, so the app's next start finds this saved token and no live session.
            FileStore.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "token.ob"), account.getTokenJson().toString().getBytes());
            SpiceTestSupport.signOut();
        }
        return backend;
    }

    /** Starts the launcher activity (with an optional link) and the screen it opens. */
    public static Activity launch(String link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the activity that starts is whichever one
        // the manifest marks as the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (link != null) {
            launcher.setData(Uri.parse(link));
        }
        // The launcher activity only passes on to the next screen. The intent it started is read
        // from its shadow and started as the main screen, which becomes current, while the first
        // activity is left running.
        Activity splash = start(launcher);
        Activity main = start(shadowOf(splash).getNextStartedActivity());
        current = main;
        settle();
        return main;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component, so an intent without an
        // explicit component fails here. setup() takes the activity through create, start, resume
        // and visible.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Leaves the last started screen: pause, stop, destroy. */
    public static void close() throws InterruptedException {
        // Clearing current before settle keeps settle from drawing the destroyed window.
        controller.pause().stop().destroy();
        current = null;
        settle();
    }

    /**
     * Lets the main looper run 3 s, drawing the screen so that animations go on, and then until the back end's answers
     * are in: it waits in real time only while another thread works for the app (at most 2 s more).
     */
    public static void settle() throws InterruptedException {
        // Each pass idles 50 ms of looper time. The first 60 passes (3 s) always run; after that
        // the loop stops once five passes in a row found no background work, and never goes past
        // 100 passes (5 s). Example: if the last busy pass is 70, passes 71 to 75 bring quiet to 5
        // and the loop ends after pass 75.
        for (int i = 0, quiet = 0; i < 100 && (i < 60 || quiet < 5); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (current != null) {
                // Drawing the decor view into a throwaway bitmap makes the views run their drawing
                // code on each pass. Math.max(1, …) keeps the bitmap at least 1×1 when the window
                // has no size yet, since createBitmap rejects zero sizes.
                View root = current.getWindow().getDecorView();
                root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
            }
            quiet = SpiceTestSupport.backgroundBusy() ? 0 : quiet + 1;
            // Real sleeping gives other threads time to work: 20 ms after a busy pass, 2 ms after
            // a quiet one.
            Thread.sleep(quiet == 0 ? 20 : 2);
        }
    }

    /** The shown dialog's content, else the activity's. */
    public static View top(Activity activity) {
        // getLatestDialog can return a dialog already dismissed, so only one still showing counts;
        // otherwise the activity's own tree is returned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The visible texts of the screen (and of a dialog over it), one a line; image buttons by their word. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        walk(activity.getWindow().getDecorView(), out);
        View top = top(activity);
        // Compared by identity: a shown dialog has its own decor view, so its texts follow the
        // screen's under a separator line.
        if (top != activity.getWindow().getDecorView()) {
            out.append("--- dialog ---\n");
            walk(top, out);
        }
        return out.toString();
    }

    private static void walk(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A DrawerLayout child with a nonzero gravity is a drawer. A closed drawer is skipped even
        // though its visibility stays VISIBLE, so drawer items only appear once the drawer is
        // open.
        if (view.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != 0
                && !((DrawerLayout) view.getParent()).isDrawerOpen(view)) {
            return;
        }
        // Any TextView, buttons included, adds its text; an empty one adds no line. An ImageView
        // adds its content description in brackets, so a description Menu gives "[Menu]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            out.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen (and a dialog over it) into a PNG file. */
    public static void png(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        View top = top(activity);
        if (top != root) {
            // Centres the dialog over the screen: a 1080-pixel-wide screen and a 900-pixel-wide
            // dialog shift it 90 pixels right.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // Creates missing parent folders before the stream opens.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Clicks the visible view showing this text (in a dialog over the screen first). */
    public static void click(Activity activity, String text) throws InterruptedException {
        // The dialog's tree is searched first. The screen's tree is searched when the dialog has
        // no match, or when no dialog shows; in that case the same tree is searched twice.
        View view = find(top(activity), text);
        if (view == null) {
            view = find(activity.getWindow().getDecorView(), text);
        }
        if (view == null) {
            // The failure message carries the whole screen text, showing what could have been
            // clicked.
            throw new AssertionError("no \"" + text + "\" on the screen:\n" + text(activity));
        }
        // A matched label is climbed up to its first clickable ancestor. Inside an AdapterView the
        // click goes to the list as an item click at that view's position instead. If no clickable
        // ancestor exists, the topmost view gets performClick.
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters of any CharSequence, so a styled text matches its
        // plain string. An ImageView matches by its content description.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view instanceof ImageView && text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        // Depth first in child order, with the first match winning, so a repeated text resolves to
        // the earlier view in the tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
