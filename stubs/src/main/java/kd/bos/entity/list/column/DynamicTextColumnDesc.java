// Stand-in for the host platform's description of a dynamic text list column (no field: its text
// is set by the plug-ins).
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends AbstractColumnDesc {
    public DynamicTextColumnDesc(String key) {
        super(key);
    }
}
