/*
 * Jackson reads a SuccessInfo body into this class, skipping any fields it doesn't declare.
 */
package melnevex.lib.api;

import melnevex.lib.ookbeeme.service.model.SuccessInfo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResult extends SuccessInfo {
}
