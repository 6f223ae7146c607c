package melnevex.lib.ookbeeme.service.response;

import melnevex.lib.ookbeeme.service.ServiceResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** Answer of the token check: data = the token's user id. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenValidationResult extends ServiceResponse<Integer> {
}
