/*
 * A yes/no answer whose data is a SuccessInfo; unknown JSON fields are ignored.
 */
package melnevex.lib.ookbeeme.service.model;

import melnevex.lib.ookbeeme.service.ServiceResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MeResponse extends ServiceResponse<SuccessInfo> {
}
