// Stand-in for the host platform's container control: the controls added into it at run time (by
// key, kept in its state).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Object> added = new ArrayList<>();

    public void addControls(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            added.add(item.containsKey("key") ? item.get("key") : item.containsKey("id") ? item.get("id") : item);
            if (item.containsKey("key")) {
                state.put(String.valueOf(item.get("key")), kd.bos.stub.FormView.text(item));
            }
        }
        state.put("controls", added.toString());
    }

    public void deleteControls(String... keys) {
        for (String key : keys) {
            // control keys are matched ignoring case, as the host's are
            added.removeIf(k -> String.valueOf(k).equalsIgnoreCase(key));
            state.keySet().removeIf(k -> k.equalsIgnoreCase(key));
        }
        state.put("controls", added.toString());
    }
}
