// Stand-in for the host platform's entry grid: its selected rows, column properties (header...),
// its field editors and hyperlink clicks on its cells (runner: link GRID FIELD ROW).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.stub.Commandable;
import kd.bos.stub.FormView;
import kd.bos.stub.Selectable;

public class EntryGrid extends Control implements Selectable, Commandable {
    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        select(new int[] {row});
    }

    public void select(int[] rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        state.put("selectRows", java.util.Arrays.toString(selectRows));
        if (selectRows.length > 0 && view != null && view.getModel() != null) {
            // the first selected row becomes the entry's current row, as in the host
            view.getModel().setEntryCurrentRowIndex(key, selectRows[0]);
        }
    }

    /** A property of a column, e.g. its "header" (a LocaleString). */
    public void setColumnProperty(String column, String property, Object value) {
        state.put(column + "." + property, value);
    }

    /** The field editors of the entry's fields (those the form's metadata declares as field edits). */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        FormView formView = (FormView) view;
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType = formView.getDataModel().getDataEntityType().getEntryType(key);
        for (String field : rowType == null ? new ArrayList<String>() : rowType.getFields().keySet()) {
            Control control = formView.getControl(field);
            if (control instanceof FieldEdit) {
                edits.add((FieldEdit) control);
            }
        }
        return edits;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The runner's "link GRID FIELD ROW": a click on the hyperlink of a cell. */
    public void command(String cmd, List<String> args) {
        if (!"link".equals(cmd) || args.size() < 2) {
            throw new IllegalArgumentException("usage: link GRID FIELD ROW");
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, args.get(0), Integer.parseInt(args.get(1)));
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
