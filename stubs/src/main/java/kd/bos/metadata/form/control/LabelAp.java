// Stand-in for the host platform's designer metadata of a label built at run time.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {
    private Integer fontSize;
    private String textAlign;
    private String alignSelf;
    private String radius;

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    protected String getType() {
        return "label";
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "fs", fontSize);
        put(map, "ta", textAlign);
        put(map, "as", alignSelf);
        put(map, "r", radius);
        return map;
    }
}
