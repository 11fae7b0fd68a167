// Stand-in for the host platform's designer metadata of a control: what a plug-in builds at run
// time (loadCustomControlMetas, Container.addControls); createControl gives the map the client
// receives.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private String foreColor;
    private String backColor;
    private boolean clickable;
    private Style style;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    protected String getType() {
        return "control";
    }

    /** The control as the client receives it: only what was set. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getType());
        map.put("id", id != null ? id : key);
        map.put("key", key);
        put(map, "name", name == null ? null : name.getLocaleValue());
        put(map, "w", width == null ? null : width.getLocaleValue());
        put(map, "fc", foreColor);
        put(map, "bc", backColor);
        if (clickable) {
            map.put("clickable", true);
        }
        put(map, "s", style == null ? null : style.toMap());
        return map;
    }

    protected static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
