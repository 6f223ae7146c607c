/*
 * Holds the answer to a payment order as filled in by Jackson, which sets the private fields from
 * the JSON names given in @JsonProperty and skips any unknown names.
 */
package melnevex.lib.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/** Answer of a payment order: the order's reference for the payment page, or (free orders) whether the items were given. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaysbuyRequestInfo {

    /** Payment channel tags sent with a cart payment. */
    public static final String METHOD_CREDIT_CARD = "CREDIT_CARD";
    public static final String METHOD_COUNTER_SERVICE = "COUNTER_SERVICE";
    public static final String METHOD_PAYPAL = "PAYPAL";
    public static final String METHOD_SMART_AIRTIME = "SMART_AIRTIME";
    public static final String METHOD_MALAYSIA_IPAY = "MALAYSIA_IPAY";

    @JsonProperty("refString")
    private String refString;
    @JsonProperty("isSuccess")
    private boolean success;
    @JsonProperty("errorMessage")
    private String errorMessage;

    public String getRefString() {
        return refString;
    }

    /**
     * Returns the value read from isSuccess.
     */
    public boolean isIssucess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
