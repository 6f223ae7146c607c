/*
 * Drives PriceListDialog and the cart (BookPurchaseDialog) on a bare FragmentActivity against the
 * back end reached through ServiceTestCase's spice and backend fields. Each test follows open,
 * buy, waitForCart, openCart. open shows the dialog for an item type and code, and shown waits
 * until the fragment tagged price_list has a view. buy taps the first row whose payment method
 * matches, and waitForCart polls the static CartManager.priceItems until it reaches a count.
 * Purchases that skip the cart are checked in the back end's library map instead.
 */
package melnevex.libv3.ui.base.pricedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.shop.CartManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import melnevex.lib.ookbeeme.service.ServiceTestCase;
import melnevex.lib.ookbeeme.service.libraryapi.model.GetMagazineLibraryInfo;
import melnevex.lib.ookbeeme.service.SpiceTestSupport;
import melnevex.lib.v3.data.adapter.mylibrary.UserLibraryInfo;
import melnevex.lib.v3.data.adapter.usagestorage.UsageItemTarget;
import melnevex.lib.v3.util.StorageCleaner;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.BuyWebMainView;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.utilities.UsageStorageManager;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PriceListDialogTest extends ServiceTestCase {

    /**
     * Rebuilt in every setUp, so each test gets its own fragment manager and no dialog left from
     * the one before.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so dialog fragments can be
        // committed on it straight away.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // FragmentTabs.instance is a static slot, pointed at this test's fresh activity before any
        // code under test runs.
        FragmentTabs.instance = activity;
        // Both callbacks do nothing, because these tests never check deletions or library-change
        // notifications.
        UsageStorageManager.init(activity, new StorageCleaner.DeleteCallback() {
            @Override
            public void onLibraryChanged() {
            }

            @Override
            public void onItemDeleted(UsageItemTarget target) {
            }
        });
        // Every test runs signed in with the same account; the free-item and gateway tests read
        // the outcome from library 102 on the back end.
        SpiceTestSupport.signIn("bob@example.com", "bob-pass");
    }

    /** Opens the item's price list as a shop link does and answers its rows. */
    private ListView open(int type, String code) throws Exception {
        // The dialog is shown the same way a shop link shows it, with the test's spice manager
        // doing the requests.
        PriceListDialog.show(activity, spice, type, code);
        // shown is needed because the dialog's view may not exist yet when show returns.
        return (ListView) shown(activity).getView().findViewById(R.id.price_list);
    }

    /** Waits for the price list to show on the activity and answers it. */
    public static PriceListDialog shown(final FragmentActivity activity) throws Exception {
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view check matters because a fragment found by tag before onCreateView has
                // run has no view, and findViewById on it would throw.
                PriceListDialog dialog = (PriceListDialog) activity.getSupportFragmentManager().findFragmentByTag("price_list");
                return dialog != null && dialog.getView() != null;
            }
        });
        // Looked up again after the wait, because the callable can only answer true or false.
        return (PriceListDialog) activity.getSupportFragmentManager().findFragmentByTag("price_list");
    }

    private List<String> rowTitles(ListView rows) {
        List<String> titles = new ArrayList<String>();
        // Each row is built with a null convertView, so every row is inflated fresh, including
        // rows that would be off screen. The count follows the adapter, not the laid-out children.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.price_title)).getText().toString());
        }
        return titles;
    }

    /** Taps buy on the row paid by method. */
    private void buy(int type, String code, String method) throws Exception {
        ListView rows = open(type, code);
        // Only the first row whose price_method text matches is tapped; later rows with the same
        // method are never reached.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (method.equals(((TextView) row.findViewById(R.id.price_method)).getText().toString())) {
                row.findViewById(R.id.buy_button).performClick();
                return;
            }
        }
        // Failing here keeps a missing payment method from looking like a cart that never filled.
        throw new AssertionError("no " + method + " price for " + code);
    }

    private void waitForCart(final int size) throws Exception {
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // CartManager.priceItems is static, so the count is what the whole cart holds, not
                // what this call added.
                return CartManager.priceItems.size() == size;
            }
        });
    }

    private View openCart() {
        // The cart is built by hand and shown under the tag cart; executePendingTransactions
        // commits it at once, so getView below is not null.
        BookPurchaseDialog cart = new BookPurchaseDialog(activity, spice);
        cart.show(activity.getSupportFragmentManager(), "cart");
        activity.getSupportFragmentManager().executePendingTransactions();
        return cart.getView();
    }

    @Test
    @Config(qualifiers = "ms-rMY")
    public void twoItemsInTheCartTotalWithTaxAndRemovingOneAfterConfirming() throws Exception {
        // Under the ms-rMY locale a tax line appears. 167.48 less the 9.48 tax leaves 158.00, and
        // 9.48 is 6% of 158.00. B1001 alone costs 99.00 (see the next test), so M2002's WEB_TH row
        // adds 59.00.
        buy(1, "B1001", "WEB_TH");
        waitForCart(1);
        buy(2, "M2002", "WEB_TH");
        waitForCart(2);
        View cart = openCart();
        assertEquals("167.48 THB", ((TextView) cart.findViewById(R.id.totalPriceText)).getText().toString());
        assertEquals("Tax included: 9.48THB", ((TextView) cart.findViewById(R.id.specialMessageText)).getText().toString());
        ListView rows = (ListView) cart.findViewById(R.id.priceList);
        // After row 0 is removed the total reads 104.94, which is 99.00 plus 6%, so row 0 held
        // M2002 and the tax is worked out again on what is left.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.removeButton).performClick();
        // Removal waits for this confirmation, and idling the main looper runs the work it posts
        // before the total is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("104.94 THB", ((TextView) cart.findViewById(R.id.totalPriceText)).getText().toString());
    }

    @Test
    public void theCartOutsideTheTaxedLocaleShowsNoTaxLine() throws Exception {
        // With default qualifiers the same item totals exactly its price, 99.00, and the tax
        // message view is GONE rather than empty.
        buy(1, "B1001", "WEB_TH");
        waitForCart(1);
        View cart = openCart();
        assertEquals("99.00 THB", ((TextView) cart.findViewById(R.id.totalPriceText)).getText().toString());
        assertEquals(View.GONE, cart.findViewById(R.id.specialMessageText).getVisibility());
    }

    @Test
    public void checkoutThroughAGatewayAnswersUnpaidAndTheItemStaysUnowned() throws Exception {
        buy(1, "B1001", "WEB_TH");
        waitForCart(1);
        // Paying opens a chooser. Item 0 is taken, and the gateway page may be started for a
        // result only after a request, hence the wait.
        openCart().findViewById(R.id.payButton).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in place so that get below can take it.
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BuyWebMainView.class.getName(), page.getComponent().getClassName());
        // The gateway activity is built from the captured intent as the system would start it.
        // Right after setup its result code is RESULT_CANCELED, and the item is absent from
        // library 102.
        ActivityController<BuyWebMainView> gateway = Robolectric.buildActivity(BuyWebMainView.class, page).setup();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gateway.get()).getResultCode());
        assertFalse(backend.library(102).containsKey("B1001"));
    }

    @Test
    public void aFreeItemLandsInTheLibrary() throws Exception {
        // The FREE row skips the cart: the item turns up in library 102 on the back end, so the
        // wait polls there.
        buy(1, "B1003", "FREE");
        SpiceTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.library(102).containsKey("B1003");
            }
        });
    }

    @Test
    public void aMatureItemAsksFirstHidingMatureContentBuysNothingContinuingBuys() throws Exception {
        buy(1, "B1004", "WEB_TH");
        // B1004 raises the Mature content dialog before anything reaches the cart.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mature content", shadowOf(warning).getTitle().toString());
        // The negative button closes the price list as well, which is why the second attempt calls
        // buy again and reopens it.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("price_list"));
        assertTrue(CartManager.priceItems.isEmpty());
        buy(1, "B1004", "WEB_TH");
        // The positive button lets the purchase go on, and the cart gains the item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForCart(1);
    }

    @Test
    public void aBooksSingleIssueRowsNameTheBook() throws Exception {
        // Both of B1001's rows carry the same title, with the book's name in brackets.
        assertEquals(Arrays.asList("Single Issue (The Quiet Harbour)", "Single Issue (The Quiet Harbour)"), rowTitles(open(1, "B1001")));
    }

    @Test
    public void theLatestIssueAddsItsSubscriptionsInTheStoresPaymentMethodForNonMembers() throws Exception {
        String single = "Saved 16% (11.00 THB) off the Cover Price 70.00 THB";
        // Each subscription's cover price is the issue count times the single cover price of
        // 70.00: 3 × 70.00 = 210.00 and 12 × 70.00 = 840.00.
        assertEquals(Arrays.asList(single, single, "3 Issue Subscription\nSaved 29% (60.00 THB) off the Cover Price 210.00 THB",
                "12 Issue Subscription\nSaved 34% (280.00 THB) off the Cover Price 840.00 THB"), rowTitles(open(2, "M2002")));
        ((PriceListDialog) activity.getSupportFragmentManager().findFragmentByTag("price_list")).dismiss();
        // Dismissing and flushing frees the price_list tag, so the next open cannot find the old
        // dialog. M2001 then shows only its two single-issue rows.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(2, rowTitles(open(2, "M2001")).size());
    }

    @Test
    public void anOwnedIssueShowsOwnedAndOpensFromTheLibraryInsteadOfBuying() throws Exception {
        String row = "{\"code\":\"B1002\",\"itemType\":\"Book\",\"name\":\"Roads of Salt\",\"contentRevision\":1,\"defaultFormat\":\"epub\","
                + "\"purchaseDate\":\"2015-05-20T12:00:00Z\",\"isRemove\":false}";
        // A B1002 row is saved to the local library database for account 102 before the list
        // opens, so the dialog sees the item as owned without buying it.
        new UserLibraryInfo(new ObjectMapper().readValue(row, GetMagazineLibraryInfo.class)).saveToDatabase(activity, "102");
        ListView rows = open(1, "B1002");
        // Row 1's buy button reads Owned; tapping it closes the price list and leaves the cart
        // empty.
        View price = rows.getAdapter().getView(1, null, rows).findViewById(R.id.buy_button);
        assertEquals("Owned", ((TextView) price).getText().toString());
        price.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("price_list"));
        assertTrue(CartManager.priceItems.isEmpty());
    }
}
