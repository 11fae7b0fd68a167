// Stand-in for the host platform's field editor: the control of a field, its must-input and
// visibility state.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        state.put("mustInput", mustInput);
    }

    public void setVisible(String key, boolean visible) {
        state.put("visible", visible);
    }
}
