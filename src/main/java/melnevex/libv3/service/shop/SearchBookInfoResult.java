/*
 * Typed envelope for a book search: the result is a list of SearchInfo hits.
 */
package melnevex.libv3.service.shop;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchBookInfoResult extends ShopResult<List<SearchInfo>> {
}
