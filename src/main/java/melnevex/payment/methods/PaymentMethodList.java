/*
 * Fixed list of two payment methods, each built with a numeric id, display name, drawable icon and
 * a null final argument.
 */
package melnevex.payment.methods;

import com.melnevex.isee.R;

import melnevex.lib.config.PaymentMethods;

public class PaymentMethodList {
    public static final PaymentMethods.PaymentMethod[] PAYMENT_METHODS = {
            new PaymentMethods.PaymentMethod(102, "Credit Card (VISA/MASTER CARD)", R.drawable.v3_ic_visa, null),
            new PaymentMethods.PaymentMethod(101, "Counter Service", R.drawable.v3_ic_counterservice, null)
    };
}
