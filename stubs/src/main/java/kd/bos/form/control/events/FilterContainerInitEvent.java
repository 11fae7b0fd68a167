// Stand-in for the host platform's event: the filter panel of a list or report is set up.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    /** The columns of the common filter (a plug-in may add some or set their defaults). */
    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
