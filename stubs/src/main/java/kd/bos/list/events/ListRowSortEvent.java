// Stand-in for the host platform's event of a user sorting a list's rows.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSortEvent extends EventObject {
    public ListRowSortEvent(Object source) {
        super(source);
    }
}
