// Stand-in for the host platform's context of a list column: the fields its query selects.
package kd.bos.list;

import java.util.List;

public class ListColumnContext {
    private final List<String> fields;
    private final boolean entry;

    public ListColumnContext(List<String> fields, boolean entry) {
        this.fields = fields;
        this.entry = entry;
    }
}
