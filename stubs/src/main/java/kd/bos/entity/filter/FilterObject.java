// Stand-in for the host platform's built filter: its text and its query filter.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterObject {
    private final String filter;
    private final QFilter qFilter;

    public FilterObject(String filter, QFilter qFilter) {
        this.filter = filter;
        this.qFilter = qFilter;
    }

    public String getFilter() {
        return filter;
    }
}
