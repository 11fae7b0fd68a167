// Stand-in for the host platform's listener of a custom data grid asking for its rows.
package kd.bos.form.control.grid.events;

public interface DataGridBindDataListener {
    void dataGridBindData(DataGridBindDataEvent e);
}
