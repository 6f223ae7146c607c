/*
 * The answer of the purchase check: its data says whether the item can be bought and carries the
 * server's message.
 */
package melnevex.lib.ookbeeme.service.model;

import melnevex.lib.ookbeeme.service.ServiceResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CanPurchaseResult extends ServiceResponse<CanPurchaseResult.Data> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        /**
         * Read through canPurchase() rather than an is-getter; it stays false when the JSON leaves
         * it out.
         */
        private boolean canPurchase;
        private String message;

        public boolean canPurchase() {
            return canPurchase;
        }

        public void setCanPurchase(boolean canPurchase) {
            this.canPurchase = canPurchase;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Printing the data shows the server's message, which is null if none was sent.
         */
        @Override
        public String toString() {
            return message;
        }
    }
}
