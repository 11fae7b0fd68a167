// Stand-in for the host platform's custom data grid: when the form is bound it asks its listeners
// for its rows (DataGridBindDataEvent) and keeps the rows they give, so that they can be printed.
package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;

public class DataGrid extends Control {
    private final List<DataGridBindDataListener> bindDataListeners = new ArrayList<>();

    public void addBindDataListener(DataGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    /** The client asks for the grid's data: each listener may set the rows. */
    @Override
    public void bindData() {
        DataGridBindDataEvent event = new DataGridBindDataEvent(this);
        for (DataGridBindDataListener listener : bindDataListeners) {
            listener.dataGridBindData(event);
        }
        if (event.getData() != null) {
            state.put("rows", event.getData());
        }
    }

    @SuppressWarnings("unchecked")
    public List<Object> getData() {
        return (List<Object>) state.get("rows");
    }
}
