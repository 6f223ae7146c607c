/*
 * Envelope for the smart access-token answer; its result is a PaymentResult, which has a token
 * field.
 */
package melnevex.libv3.service.shop.payment;

import melnevex.libv3.service.shop.ShopResult;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartPaymentAccessTokenCore extends ShopResult<PaymentResult> {
}
