// Stand-in for the host platform's arguments of a list's filter panel set-up: its columns, to which
// a plug-in may add.
package kd.bos.form.events;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public void addFilterColumn(FilterColumn column) {
        filterContainerInitEvent.getCommonFilterColumns().add(column);
    }
}
