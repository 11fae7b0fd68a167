// Stand-in for the host platform's chart series: its name and its option values (data, colours,
// label...), kept in one map as the client receives them.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {
    private final String name;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<List<String>> funcPaths = new ArrayList<>();

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The option values of the series (callers read them by reflection). */
    protected Map<String, Object> getValues() {
        return values;
    }

    public void setData(Number[] data) {
        values.put("data", data == null ? null : new ArrayList<>(Arrays.asList(data)));
    }

    public void setPropValue(String key, Object value) {
        values.put(key, value);
    }

    public void setColor(String color) {
        values.put("color", color);
    }

    public void setAnimationDuration(int duration) {
        values.put("animationDuration", duration);
    }

    public void setLabel(Label label) {
        values.put("label", label);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addFuncPath(List path) {
        funcPaths.add(path);
    }
}
