package melnevex.libv3.ui.newrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.shop.CartManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import melnevex.lib.ui.custom.menu.MenuItem;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.pricedialog.PriceListDialogTest;
import melnevex.libv3.ui.base.tabs.WishlistFragment;
import melnevex.libv3.utilities.UsageStorageManager;
import melnevex.standin.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewReleaseFragmentTest {

    private BackendStandIn backend;
    private FragmentActivity activity;
    private ListView list;
    private View screen;

    /** The stand-in's catalogue plus 52 older paid fiction books: 55 paid books, more than one page of 48. */
    @Before
    public void setUp() throws Exception {
        backend = SpiceTestSupport.startBackend(SpiceTestSupport.dataFile(SpiceTestSupport.backendDataWithOldBooks(52)));
        SpiceTestSupport.bindSpiceService();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentTabs.instance = activity;
        UsageStorageManager.init(activity, null);
        NewReleaseFragment books = new NewReleaseFragment(1, null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, books).commitNow();
        screen = books.getView();
        list = (ListView) screen.findViewById(R.id.widget_list);
        waitForRows(48);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void waitForRows(final int count) throws Exception {
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    private String rowTitle(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.TITLE_TEXT)).getText().toString();
    }

    @Test
    public void scrollingToTheEndAppendsTheSecondPage() throws Exception {
        list.setSelection(47);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        waitForRows(55);
        assertEquals("Roads of Salt", rowTitle(0));
        assertEquals("Old Book 51", rowTitle(54));
    }

    @Test
    public void aCategoryAllAndTheFreeSwitchReplaceTheList() throws Exception {
        ViewGroup categories = (ViewGroup) screen.findViewById(R.id.header_categories);
        assertEquals("History", ((TextView) categories.getChildAt(1)).getText().toString());
        categories.getChildAt(1).performClick();
        waitForRows(1);
        assertEquals("Roads of Salt", rowTitle(0));
        categories.getChildAt(0).performClick();
        waitForRows(48);
        screen.findViewById(R.id.header_free).performClick();
        waitForRows(1);
        assertEquals("Small Kindness", rowTitle(0));
    }

    /** Waits for the price list a row opens and answers its subtitle (the item's name). */
    private String priceListTitle() throws Exception {
        return ((TextView) PriceListDialogTest.shown(activity).getView().findViewById(R.id.subtitle_text)).getText().toString();
    }

    @Test
    public void aRowMadeBeforeThePaymentSettingChangedIsNotReusedAsTheOtherKind() throws Exception {
        CartManager.isTablet = true;
        View row = list.getAdapter().getView(0, null, list);
        CartManager.isTablet = false;
        View again = list.getAdapter().getView(0, row, list);
        assertEquals("Roads of Salt", ((TextView) again.findViewById(R.id.TITLE_TEXT)).getText().toString());
    }

    @Test
    public void aFailedFirstListHidesTheProgressAndSaysSo() throws Exception {
        backend.stop();
        NewReleaseFragment magazines = new NewReleaseFragment(2, null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, magazines).commitNow();
        final View progress = magazines.getView().findViewById(R.id.progress_bar);
        SpiceTestSupport.waitForQuiet(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Fetch data error.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowOpensItsPriceList() throws Exception {
        list.performItemClick(null, 0, 0);
        assertEquals("Roads of Salt", priceListTitle());
    }

    @Test
    public void theRowMenusBuyOpensThePriceList() throws Exception {
        SpiceTestSupport.signIn("bob@example.com", "bob-pass");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        list.getAdapter().getView(0, null, list).findViewById(R.id.MENU_BUTTON).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Buy", ((MenuItem) menu.getAdapter().getItem(2)).getTitle());
        menu.performItemClick(null, 2, 0);
        assertEquals("Roads of Salt", priceListTitle());
        SpiceTestSupport.signOut();
    }

    /** Opens the first row's menu, then its More submenu, and taps the submenu's entry at index. */
    private void more(int index) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        list.getAdapter().getView(0, null, list).findViewById(R.id.MENU_BUTTON).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 3, 0);
        menu.performItemClick(null, index, 0);
    }

    @Test
    public void theRowsMoreMenuSharesTheItemsLink() throws Exception {
        SpiceTestSupport.signIn("bob@example.com", "bob-pass");
        more(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("melnevex.melnevex://shop/book/issue?id=B1002", share.getStringExtra(Intent.EXTRA_TEXT));
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("price_list"));
    }

    @Test
    public void theRowsMoreMenuWishlistsGivesAndRatesTheItem() throws Exception {
        SpiceTestSupport.signIn("bob@example.com", "bob-pass");
        more(3);
        assertEquals("Roads of Salt", priceListTitle());
        PriceListDialogTest.shown(activity).dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        more(5);
        assertEquals("Roads of Salt", priceListTitle());
        more(2);
        SpiceTestSupport.waitForQuiet(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        WishlistFragment wishlist = new WishlistFragment(null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, wishlist).commitNow();
        final ListView rows = (ListView) wishlist.getView().findViewById(R.id.widget_list);
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getCount() == 1 && rows.getItemAtPosition(0).toString().startsWith("Roads of Salt");
            }
        });
    }
}
