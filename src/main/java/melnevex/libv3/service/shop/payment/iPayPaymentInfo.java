/*
 * Holds the iPay gateway's answer: whether it succeeded, the payment page address, the payment id,
 * a signature and a message. Each field is bound to its JSON key by annotation, and the getters
 * with lowercase names read them back.
 */
package melnevex.libv3.service.shop.payment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class iPayPaymentInfo {

    @JsonProperty("success")
    private boolean success;
    @JsonProperty("paymentUrl")
    private String paymentUrl;
    @JsonProperty("paymentId")
    private String paymentId;
    @JsonProperty("signature")
    private String signature;
    @JsonProperty("message")
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getpaymentUrl() {
        return paymentUrl;
    }

    public String getpaymentId() {
        return paymentId;
    }

    public String getsignature() {
        return signature;
    }

    public String getMessage() {
        return message;
    }
}
