/*
 * The answer carrying the new-message count as a CountInfo; unknown JSON fields are ignored.
 */
package melnevex.lib.ookbeeme.services.message;

import melnevex.lib.ookbeeme.service.ServiceResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetCountNewMessageCore extends ServiceResponse<CountInfo> {
}
