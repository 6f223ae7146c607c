/*
 * Payload shared by the cart, smart transaction, access token and claim answers. Each route fills
 * the fields it has, and fields a route leaves out stay false or null.
 */
package melnevex.libv3.service.shop.payment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentResult {

    private boolean success;
    private String url;
    private String uri;
    private String message;
    private String msisdn;
    private String token;

    public boolean isSuccess() {
        return success;
    }

    public String getUrl() {
        return url;
    }

    public String getUri() {
        return uri;
    }

    public String getMessage() {
        return message;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getToken() {
        return token;
    }
}
