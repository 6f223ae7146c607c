/*
 * Shows the cart held in CartManager's static lists as name-and-price rows with the taxed total.
 * The view is rebuilt each time the fragment starts or its tab is selected. Checkout is enabled
 * only when the cart has items and opens the purchase dialog with this fragment's request manager,
 * which runs between onStart and onStop.
 */
package melnevex.libv3.ui.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.shop.CartManager;

import melnevex.lib.ookbeeme.service.SpiceServiceManager;
import melnevex.libv3.ResourceIds;
import melnevex.libv3.ui.base.pricedialog.BookPurchaseDialog;

/**
 * The shopping cart as a tab: the items and their total with tax; Checkout opens the payment choice.
 */
public class PaymentFragment extends Fragment {
    private final SpiceServiceManager spiceManager = new SpiceServiceManager(JacksonSpringAndroidSpiceService.class);
    private ArrayAdapter<String> adapter;
    private TextView total;
    private View checkout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutIds.fragment_payment, container, false);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(ResourceIds.ViewIds.payment_list)).setAdapter(adapter);
        total = (TextView) view.findViewById(ResourceIds.ViewIds.payment_total);
        checkout = view.findViewById(ResourceIds.ViewIds.payment_checkout);
        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BookPurchaseDialog(getActivity(), spiceManager).show(getFragmentManager(), "");
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
        // Rebuilds on every start, so items added elsewhere appear when the user returns.
        onTabSelected("");
    }

    @Override
    public void onStop() {
        spiceManager.stop();
        super.onStop();
    }

    public void onTabSelected(String subTab) {
        // This can be called before onCreateView has built the views; in that case it returns
        // without doing anything.
        if (adapter == null) {
            return;
        }
        adapter.clear();
        // itemNames and priceItems are read as parallel lists with the same index, so priceItems
        // must be at least as long as itemNames.
        for (int i = 0; i < CartManager.itemNames.size(); i++) {
            adapter.add(CartManager.itemNames.get(i) + "  " + CartManager.priceItems.get(i).getPrice());
        }
        // An empty cart shows a notice instead of a total.
        total.setText(CartManager.itemNames.isEmpty() ? "Your Shopping Cart is empty." : "Total: " + CartManager.getTotalWithTax());
        // Disabled when the cart is empty, so the purchase dialog never opens for an empty cart.
        checkout.setEnabled(!CartManager.itemNames.isEmpty());
    }
}
