/*
 * Jackson response wrapper whose data payload is a CollectionLibraryListInfos; JSON fields it does
 * not map are ignored.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.api.model.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionLibraryCore extends ApiResponse<CollectionLibraryListInfos> {

}
