// Stand-in for the host platform's bill list control: the rows its view lists, the selected rows
// (runner: select ROW...), the current row, the extra query filters and the column listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.stub.ListView;
import kd.bos.stub.Selectable;

public class BillList extends Control implements Selectable {
    private String entityId;
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private final List<Consumer<ListRowSortEvent>> listRowSortListeners = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private int[] selected = new int[0];
    private int currentRow = -1;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public List<CreateListColumnsListener> getCreateListColumnsListeners() {
        return createListColumnsListeners;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() {
        return createListDataProviderListeners;
    }

    public void addListRowSortListeners(Consumer<ListRowSortEvent> listener) {
        listRowSortListeners.add(listener);
    }

    /** The rows the list shows (set by its view after each query); the selection is cleared. */
    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
        selected = new int[0];
        currentRow = -1;
        state.remove("selectRows");
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void select(int[] indexes) {
        for (int i : indexes) {
            if (i < 0 || i >= rows.size()) {
                throw new IllegalArgumentException("no list row " + i);
            }
        }
        selected = indexes.clone();
        currentRow = selected.length > 0 ? selected[0] : -1;
        state.put("selectRows", java.util.Arrays.toString(selected));
    }

    public void setCurrentRow(int row) {
        currentRow = row;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection list = new ListSelectedRowCollection();
        for (int i : selected) {
            list.add(selectedRow(i));
        }
        return list;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow < 0 || currentRow >= rows.size() ? null : selectedRow(currentRow);
    }

    private ListSelectedRow selectedRow(int i) {
        DynamicObject row = rows.get(i);
        ListSelectedRow selectedRow = new ListSelectedRow(row.getPkValue());
        selectedRow.setRowKey(i);
        selectedRow.setNumber(row.getValues().containsKey("number") ? row.getString("number") : null);
        selectedRow.setName(row.getValues().containsKey("name") ? row.getString("name") : null);
        return selectedRow;
    }

    /** Queries the rows again (the list view's filters and plug-ins). */
    public void refreshData() {
        if (view instanceof ListView) {
            ((ListView) view).refreshData();
        }
    }
}
