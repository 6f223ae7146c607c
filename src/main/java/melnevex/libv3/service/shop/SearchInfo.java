package melnevex.libv3.service.shop;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** A search hit: an item as a widget shows it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchInfo extends WidgetInfo {
}
