/*
 * One collection entry from the library API, bound by Jackson from the fields collectionName, key,
 * itemType and syncTimeStamp. It is read-only once parsed, with all four kept as text.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionLibraryInfo {

    /**
     * Absent JSON fields leave these at null; no setters exist, so Jackson fills them through the
     * field annotations.
     */
    @JsonProperty("collectionName")
    private String collectionName;
    @JsonProperty("key")
    private String key;
    @JsonProperty("itemType")
    private String itemType;
    @JsonProperty("syncTimeStamp")
    private String syncTimeStamp;

    public String getCollectionName() {
        return collectionName;
    }

    public String getKey() {
        return key;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSyncTimeStamp() {
        return syncTimeStamp;
    }

}
