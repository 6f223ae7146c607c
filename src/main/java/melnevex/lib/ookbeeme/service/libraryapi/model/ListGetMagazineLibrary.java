/*
 * Data payload of GetMagazineLibraryCore: the library items plus the server's latest sync marker,
 * read by Jackson from "items" and "lastestSyncLibrary".
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListGetMagazineLibrary {

    /**
     * Kept as the server sends it; the JSON key spelling "lastestSyncLibrary" must be kept to
     * match the response.
     */
    @JsonProperty("lastestSyncLibrary")
    private String lastestSyncLibrary;
    /**
     * Starts empty, so a response without "items" yields an empty list; setList can replace it,
     * including with null.
     */
    @JsonProperty("items")
    private List<GetMagazineLibraryInfo> _list = new ArrayList<>();

    public String getLastestSyncLibrary() {
        return lastestSyncLibrary;
    }

    public void setLastestSyncLibrary(String lastestSyncLibrary) {
        this.lastestSyncLibrary = lastestSyncLibrary;
    }

    public List<GetMagazineLibraryInfo> getList() {
        return _list;
    }

    public void setList(List<GetMagazineLibraryInfo> _list) {
        this._list = _list;
    }
}
