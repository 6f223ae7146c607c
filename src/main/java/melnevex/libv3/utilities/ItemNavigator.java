/*
 * Routes store links and audio book requests to screens. The static open parses a link: section
 * hosts go to the StoreActionListener from DialogManager, audio items are fetched and shown as a
 * detail fragment, and other item types open PriceListDialog. Every audio path ends in
 * open(OpenRequest, String), which runs the request on the shared SpiceManager and adds the
 * fragment on success.
 */
package melnevex.libv3.utilities;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;

import java.util.List;

import melnevex.lib.config.PaymentMethods;
import melnevex.lib.ookbeeme.service.ServiceCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.link.AudioRequest;
import melnevex.lib.ookbeeme.service.model.AudioBook;
import melnevex.lib.ookbeeme.service.model.AudioBookDetailResponse;
import melnevex.lib.ookbeeme.service.model.AudioBookInfo;
import melnevex.lib.ookbeeme.service.request.OpenRequest;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.listener.StoreActionListener;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.ui.audiodetail.AudioBookDetailFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.pricedialog.PriceListDialog;
import melnevex.libv3.ui.base.storage.DialogManager;
import melnevex.libv3.ui.shop.widget.AudioWidgetDialog;

/**
 * Opens an item: the price list of a book, magazine or newspaper issue, or the detail screen of an audio book.
 */
public class ItemNavigator {
    private final FragmentActivity activity;
    private final SpiceManager spiceManager;

    public ItemNavigator(FragmentActivity activity, SpiceManager spiceManager) {
        this.activity = activity;
        this.spiceManager = spiceManager;
    }

    /** The item code a link names: its id parameter, else its last path segment. */
    public static String codeOf(Uri link) {
        // For <app_scheme>://shop/book/issue?id=42 this gives 42. For <app_scheme>://shop/book/42,
        // which has no id parameter, it gives the last segment, 42. With neither, the result can
        // be null.
        String code = link.getQueryParameter("id");
        return code != null ? code : link.getLastPathSegment();
    }

    /**
     * Opens the item a link names: <app_scheme>://shop/<book|magazine|newspaper|audio>/issue?id=<code>, or a link whose
     * path is <type>/<code>. Without a known type in the link, type (1 book, 2 magazine, 3 newspaper, 4 audio) decides.
     * A section link, <app_scheme>://<shelf|library|promotion|topcharts|purchases|transactions|browse>/<category>, opens
     * the main screen's section (shelf/restore: the removed items to restore).
     */
    public static void open(String url, List<?> items, int index, FragmentActivity activity, SpiceManager spiceManager, int type,
                            boolean mature) {
        Uri uri = Uri.parse(url);
        List<String> path = uri.getPathSegments();
        String code = codeOf(uri);
        // An empty path gives an empty kind, which matches no type name and leaves the type
        // argument in charge.
        String kind = path.isEmpty() ? "" : path.get(0);
        StoreActionListener sections = DialogManager.getInstance().getStoreActionListener();
        // String.valueOf turns a missing host into "null", so the switch on a String never meets
        // null and throws; shop and any unknown host fall through to the item branch.
        switch (String.valueOf(uri.getHost())) {
            // The shelf gets the whole link; the other sections get only the first path segment as
            // their category.
            case "shelf": sections.onOpenShelf(url); return;
            case "library": sections.onOpenLibrary(kind); return;
            case "promotion": sections.onOpenPromotion(); return;
            case "topcharts": sections.onOpenTopCharts(kind); return;
            case "purchases": sections.onOpenPurchases(kind); return;
            case "transactions": sections.onOpenTransactions(kind); return;
            case "browse": sections.onOpenBrowse(kind); return;
        }
        // For <app_scheme>://shop/audio/issue?id=7 the kind gives 4. For
        // <app_scheme>://shop/issue?id=7 the kind is issue, so the passed type is used.
        int itemType = kind.equals("book") ? 1 : kind.equals("magazine") ? 2 : kind.equals("newspaper") ? 3 : kind.equals("audio") ? 4 : type;
        if (itemType == 4) {
            AudioBookInfo info = new AudioBookInfo();
            // Audio codes must be numeric: a null or non-digit code throws NumberFormatException
            // here.
            info.setId(Integer.parseInt(code));
            // The empty title makes the detail screen take its title from the response.
            new ItemNavigator(activity, spiceManager).openAudioBook(info, "");
        } else {
            // Every non-audio type, including one outside 1 to 3, opens the price list with the
            // code as parsed.
            PriceListDialog.show(activity, spiceManager, itemType, code);
        }
    }

    public void openAudioBook(AudioBookInfo info, String title) {
        OpenRequest request = new OpenRequest();
        // Only the id is used: the book is fetched from the path /app/<appId>/audio/<id>.
        request.setPath("/app/" + PaymentMethods.appId + "/audio/" + info.getId());
        open(request, title);
    }

    public void openItem(AudioBook book, String productId) {
        AudioBookInfo info = new AudioBookInfo();
        info.setId(book.getId());
        openAudioBook(info, book.getTitle());
    }

    public void openWidget(final String key, String productId) {
        spiceManager.execute(ObServiceContext.getInstance().requestAudioWidget(key), new ServiceCallback<ObAudioWidgetCoreRequestResult>() {
            @Override
            public void onSuccess(ObAudioWidgetCoreRequestResult result) {
                // The dialog gets the widget's name as its title, audio type 4 and the key; a
                // failure shows the service's message instead.
                new AudioWidgetDialog(result.getResult().getName(), true, result, 4, key, spiceManager)
                        .show(activity.getSupportFragmentManager(), "");
            }

            @Override
            public void onFailure(ServiceError e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void launch(AudioRequest request, String title) {
        // AudioRequest binds to open(OpenRequest, String), the only two-argument open, so an
        // AudioRequest is an OpenRequest.
        open(request, title);
    }

    /** Fetches the audio book the request names and shows its detail screen over the current tab. */
    public void open(OpenRequest request, final String title) {
        spiceManager.execute(request, new ServiceCallback<AudioBookDetailResponse>() {
            @Override
            public void onSuccess(AudioBookDetailResponse response) {
                AudioBookDetailFragment fragment = new AudioBookDetailFragment();
                fragment.setBookData(response);
                // The fragment is added over tab_content on the back stack, so Back removes the
                // detail screen. commitAllowingStateLoss lets a late answer commit after the
                // activity has saved its state.
                activity.getSupportFragmentManager().beginTransaction().add(ResourceIds.ViewIds.tab_content, fragment)
                        .addToBackStack(null).commitAllowingStateLoss();
                // An empty title falls back to the response's title; title must not be null.
                String name = title.isEmpty() ? response.getData().getTitle() : title;
                FragmentTabs.pushTitle(name);
                FragmentTabs.setTitle(name);
            }

            @Override
            public void onFailure(ServiceError e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
