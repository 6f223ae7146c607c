/*
 * PaymentFragment subclass that adds nothing; all behaviour is the parent's.
 */
package melnevex.libv3.ui.base.tab;

import melnevex.libv3.ui.payment.PaymentFragment;

public class PurchaseFragment extends PaymentFragment {
}
