// Stand-in for the host platform's report list control: its columns (the form's metadata
// "columns": {KEY: [{"key", "caption"}...]}), the rows of the last query (printed with the columns
// that are not hidden) and the listeners of its hyperlink cells (runner: link LIST FIELD ROW).
package kd.bos.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.stub.Commandable;
import kd.bos.stub.FormView;

public class ReportList extends Control implements Commandable {
    private List<AbstractReportColumn> columns;
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The columns of the list; a plug-in may remove some before a query. */
    public List<AbstractReportColumn> getColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            JSONObject decl = ((FormView) view).getDeclaration().getJSONObject("columns");
            JSONArray list = decl == null ? null : decl.getJSONArray(key);
            for (int i = 0; list != null && i < list.size(); i++) {
                columns.add(new ReportColumn(list.getJSONObject(i).getString("key"), list.getJSONObject(i).getString("caption")));
            }
        }
        return columns;
    }

    /** Fresh columns for a query, as the host makes them from the list's columns. */
    public List<AbstractReportColumn> createColumns() {
        List<AbstractReportColumn> fresh = new ArrayList<>();
        for (AbstractReportColumn c : getColumns()) {
            ReportColumn column = (ReportColumn) c;
            fresh.add(new ReportColumn(column.getFieldKey(), column.getCaption().getLocaleValue()));
        }
        return fresh;
    }

    /** Shows the rows of a query under the given columns. */
    public void setData(List<AbstractReportColumn> shown, DataSet dataSet) {
        rows.clear();
        DynamicObjectType type = new DynamicObjectType("report");
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row r : dataSet) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], r.get(i));
            }
            rows.add(row);
        }
        List<String> heads = new ArrayList<>();
        List<Map<String, Object>> printed = new ArrayList<>();
        for (AbstractReportColumn c : shown) {
            if (!((ReportColumn) c).isHide()) {
                heads.add(((ReportColumn) c).getFieldKey() + ":" + c.getCaption().getLocaleValue());
            }
        }
        for (DynamicObject row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (AbstractReportColumn c : shown) {
                String field = ((ReportColumn) c).getFieldKey();
                if (!((ReportColumn) c).isHide() && row.getValues().containsKey(field)) {
                    m.put(field, row.get(field));
                }
            }
            printed.add(m);
        }
        state.put("columns", heads);
        state.put("rows", printed);
    }

    public int getRowCount() {
        return rows.size();
    }

    public DynamicObject getRowData(int row) {
        return rows.get(row);
    }

    /** The runner's "link LIST FIELD ROW": a click on the hyperlink cell of a field in a row. */
    public void command(String cmd, List<String> args) {
        if (!"link".equals(cmd) || args.size() < 2) {
            throw new IllegalArgumentException("usage: link LIST FIELD ROW");
        }
        int row = Integer.parseInt(args.get(1));
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, args.get(0), row, getRowData(row));
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
