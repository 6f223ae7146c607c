/*
 * Parses answers whose data is an object with a single value field. If value is absent, getValue
 * returns false, the primitive boolean default.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.api.model.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** Response envelope whose data payload is one boolean value. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValueBooleanCore extends ApiResponse<ValueBooleanCore.Value> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Value {
        private boolean value;

        public boolean getValue() {
            return value;
        }
    }
}
