package melnevex.libv3.service.shop;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObAudioWidgetInfo {

    private String code;
    private String name;
    private List<WidgetInfo> subListSubwidgets;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<WidgetInfo> getSubListSubwidgets() {
        return subListSubwidgets;
    }

    public void setSubListSubwidgets(List<WidgetInfo> subListSubwidgets) {
        this.subListSubwidgets = subListSubwidgets;
    }
}
