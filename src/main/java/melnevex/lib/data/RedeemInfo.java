package melnevex.lib.data;

import melnevex.lib.ookbeeme.service.model.SuccessInfo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** Answer of a redeemed code: whether it gave the item, and the message to show. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RedeemInfo extends SuccessInfo {
}
