/*
 * The data of GetCountNewMessageCore: a single count, which is 0 when the JSON leaves it out.
 */
package melnevex.lib.ookbeeme.services.message;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CountInfo {

    private int value;

    public int getValue() {
        return value;
    }
}
