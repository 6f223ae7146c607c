/*
 * Each share() creates a new CallbackManager, registers a static callback for the request code
 * that forwards results to it, and then opens the share dialog with the link content. The
 * registration must come before show() so the dialog's result has a route back. Because the
 * manager is held statically and read at result time, a result reaches whichever manager the
 * newest share() created.
 */
package melnevex.lib.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Shares a link on Facebook with the share dialog. The result comes back through the activity's own
 * CallbackManager.onActivityResult: the request code is registered as a static callback that reaches this share.
 */
public class ObFacebookShareHandler {
    /**
     * Static because the registered callback outlives this handler; it reads the field's value
     * only when a result arrives.
     */
    private static CallbackManager current;
    private final Activity activity;
    private final int requestCode;

    public ObFacebookShareHandler(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void share(String name, String description, String pictureUrl, Uri link, FacebookCallback<Sharer.Result> callback) {
        current = CallbackManager.Factory.create();
        CallbackManagerImpl.registerStaticCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return current.onActivityResult(requestCode, resultCode, data);
            }
        });
        ShareDialog dialog = new ShareDialog(activity);
        // Uses the same request code as the static callback, which ties the dialog's result to the
        // manager that callback forwards to.
        dialog.registerCallback(current, callback, requestCode);
        // A null picture stays null because Uri.parse throws on a null string.
        dialog.show(new ShareLinkContent.Builder().setContentTitle(name).setContentDescription(description)
                .setImageUrl(pictureUrl == null ? null : Uri.parse(pictureUrl)).setContentUrl(link).build());
    }
}
