/*
 * Generic answer envelope; each subclass fixes T, so the reader knows which type to build for the
 * payload.
 */
package melnevex.libv3.service.shop;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** Envelope of the shop API's answers: {"result": ...}. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopResult<T> {

    private T result;

    public T getResult() {
        return result;
    }
}
