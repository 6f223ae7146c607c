/*
 * PaymentFragment subclass whose constructor accepts a TabHost and stores nothing.
 */
package melnevex.libv3.ui.base.tabs;

import melnevex.libv3.ui.payment.PaymentFragment;

public class CartFragment extends PaymentFragment {
    public CartFragment(TabHost tabHost) {
    }
}
