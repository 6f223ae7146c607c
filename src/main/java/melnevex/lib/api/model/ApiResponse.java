/*
 * A generic ServiceResponse that lets Jackson ignore reply fields the class doesn't declare.
 */
package melnevex.lib.api.model;

import melnevex.lib.ookbeeme.service.ServiceResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResponse<T> extends ServiceResponse<T> {
}
