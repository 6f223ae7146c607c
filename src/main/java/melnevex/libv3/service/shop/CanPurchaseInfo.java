/*
 * Jackson-read answer to a purchase check: a numeric result code and a message, with unknown
 * fields ignored.
 */
package melnevex.libv3.service.shop;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CanPurchaseInfo {

    private int resultCode;
    private String message;

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }
}
