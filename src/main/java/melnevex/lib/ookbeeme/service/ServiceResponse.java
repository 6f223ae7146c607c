/*
 * Generic JSON envelope whose data field holds the typed payload; each response class fixes T, and
 * JSON fields other than data are skipped.
 */
package melnevex.lib.ookbeeme.service;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceResponse<T> implements Serializable {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
