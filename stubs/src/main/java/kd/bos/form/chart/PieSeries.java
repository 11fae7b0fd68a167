// Stand-in for the host platform's pie series: its slices (name, value, colour), radius and styles.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PieSeries extends Series {
    public PieSeries(String name) {
        super(name);
    }

    @SuppressWarnings("unchecked")
    public void addData(ItemValue item) {
        ((List<ItemValue>) getValues().computeIfAbsent("data", k -> new ArrayList<ItemValue>())).add(item);
    }

    public void setRadius(String inner, String outer) {
        getValues().put("radius", new String[] {inner, outer});
    }

    /** The normal item style, kept under the series' "itemStyle" option. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getItemNormalStyle() {
        Map<String, Object> itemStyle = (Map<String, Object>) getValues().computeIfAbsent("itemStyle", k -> new LinkedHashMap<String, Object>());
        return (Map<String, Object>) itemStyle.computeIfAbsent("normal", k -> new LinkedHashMap<String, Object>());
    }
}
