// Stand-in for the host platform's designer margin of a control (CSS sizes per side).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    protected final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String value) {
        sides.put("t", value);
    }

    public void setBottom(String value) {
        sides.put("b", value);
    }

    public void setLeft(String value) {
        sides.put("l", value);
    }

    public void setRight(String value) {
        sides.put("r", value);
    }

    public Map<String, Object> toMap() {
        return sides;
    }
}
