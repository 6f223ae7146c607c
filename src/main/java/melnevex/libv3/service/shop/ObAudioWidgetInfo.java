/*
 * Jackson-read audio widget: a name and its nested WidgetInfo subwidgets; the list stays null when
 * the JSON omits it.
 */
package melnevex.libv3.service.shop;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObAudioWidgetInfo {

    private String name;
    private List<WidgetInfo> subListSubwidgets;

    public String getName() {
        return name;
    }

    public List<WidgetInfo> getSubListSubwidgets() {
        return subListSubwidgets;
    }
}
