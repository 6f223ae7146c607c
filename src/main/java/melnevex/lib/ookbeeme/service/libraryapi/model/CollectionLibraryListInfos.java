/*
 * Data payload of CollectionLibraryCore, holding the collection entries Jackson reads from the
 * JSON "items" array.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionLibraryListInfos {

    /**
     * Starts as an empty list, so a response without "items" still yields an empty list rather
     * than null. setList can replace it, including with null.
     */
    @JsonProperty("items")
    private List<CollectionLibraryInfo> _list = new ArrayList<>();

    public List<CollectionLibraryInfo> getList() {
        return _list;
    }

    public void setList(List<CollectionLibraryInfo> list) {
        _list = list;
    }
}
