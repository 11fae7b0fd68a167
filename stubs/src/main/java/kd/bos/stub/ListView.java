// Part of the host platform stand-in: an open list form ("view": "kd.bos.stub.ListView"; the
// generic list forms bos_list, bos_listf7 and bos_treelistf7 take the declaration of the listed
// entity's list form where it has one). It lists the stored rows of its entity (the bill form id of
// a ListShowParameter, else the form's "entity", else the form id) in the host's order: filter
// panel set-up (the metadata's "filters" give its columns; their defaults filter the first query),
// setFilter, the query (with the show parameter's filters and linked primary keys), the column
// listeners, then packageData for each cell of the metadata's "columns" ("dynamicColumns" hold the
// text columns that only the plug-ins fill). Runner commands on it: select ROW..., link FIELD ROW
// (a hyperlink click), filter FIELD [VALUE...] (a search on the filter panel; no value clears it),
// item toolbarap ITEM (the list's toolbar: its plug-ins hear it),
// openrow ROW (the row's bill), op new|copy (a bill through beforeShowBill), op refresh; on a lookup
// list "return" returns the selected rows.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private static final List<String> GENERIC_FORMS = Arrays.asList("bos_list", "bos_listf7", "bos_treelistf7");
    private static final String BILL_LIST = "billlistap";
    private static final String TOOLBAR = "toolbarap";
    /** The filter panel's current values: field (as the host reports it) -> values. */
    private final Map<String, List<Object>> commonFilter = new LinkedHashMap<>();
    private List<Map<String, Object>> cells = new ArrayList<>();
    private List<QFilter> queryFilters = new ArrayList<>();

    public ListView(FormShowParameter parameter, FormView parent) {
        super(retarget(parameter), parent);
        if (decl.getJSONObject("controls") == null) {
            decl.put("controls", new JSONObject());
        }
        if (!decl.getJSONObject("controls").containsKey(BILL_LIST)) {
            decl.getJSONObject("controls").put(BILL_LIST, "kd.bos.list.BillList");
        }
    }

    /** A generic list form of an entity that has its own list form becomes that list form. */
    private static FormShowParameter retarget(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            String bill = ((ListShowParameter) parameter).getBillFormId();
            if (bill != null && (GENERIC_FORMS.contains(parameter.getFormId()) || !Metadata.hasForm(parameter.getFormId()))
                    && Metadata.hasForm(bill) && ListView.class.getName().equals(Metadata.form(bill).getString("view"))) {
                parameter.setFormId(bill);
            }
        }
        return parameter;
    }

    public BillList getBillList() {
        return getControl(BILL_LIST);
    }

    /** The entity listed: set on the bill list, else the show parameter's bill form, else the form's. */
    public String getListEntity() {
        String entity = getBillList().getEntityId();
        if (entity == null && parameter instanceof ListShowParameter) {
            entity = ((ListShowParameter) parameter).getBillFormId();
        }
        if (entity == null) {
            entity = decl.getString("entity") != null ? decl.getString("entity") : parameter.getFormId();
        }
        return entity;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    @Override
    protected void start() {
        super.start();
        for (AbstractListPlugin p : listPlugins()) {
            // the host hands the clicks on a list's main toolbar to its plug-ins
            if (!itemListeners.getOrDefault(TOOLBAR, new ArrayList<>()).contains(p)) {
                addItemClickListener(TOOLBAR, p);
            }
        }
        FilterContainerInitEvent event = new FilterContainerInitEvent(this);
        JSONArray filters = decl.getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            event.getCommonFilterColumns().add(new CommonFilterColumn(filters.getString(i)));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(args);
        }
        for (FilterColumn column : event.getCommonFilterColumns()) {
            if (!column.getDefaultValues().isEmpty()) {
                commonFilter.put(reportedField(column.getFieldName(), column.getDefaultValues()), column.getDefaultValues());
            }
        }
        refreshData();
        if (parameter instanceof ListShowParameter) {
            List<Integer> preselected = new ArrayList<>();
            for (ListSelectedRow row : ((ListShowParameter) parameter).getListSelectedRowCollection()) {
                int index = indexOf(row.getPrimaryKeyValue());
                if (index >= 0) {
                    preselected.add(index);
                }
            }
            if (!preselected.isEmpty()) {
                getBillList().select(preselected.stream().mapToInt(Integer::intValue).toArray());
            }
        }
    }

    private int indexOf(Object pk) {
        List<DynamicObject> rows = getBillList().getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (QFilter.compare(rows.get(i).getPkValue(), pk) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The field a filter column filters on, as the host reports it: a base data column shown by
     * name or number ("x.name") whose values are ids filters on "x.id".
     */
    private static String reportedField(String field, List<Object> values) {
        int dot = field.lastIndexOf('.');
        if (dot > 0 && (field.endsWith(".name") || field.endsWith(".number"))
                && values.stream().allMatch(v -> String.valueOf(v).matches("-?\\d+"))) {
            return field.substring(0, dot) + ".id";
        }
        return field;
    }

    /** The query path of a filter field: an entry's field gets the entry in front; null if the entity has no such field. */
    private String queryPath(String field) {
        DynamicObjectType type = Metadata.type(getListEntity());
        String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
        if (type.getFields().containsKey(head) || type.getEntries().containsKey(head) || "id".equalsIgnoreCase(head)) {
            return field;
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
            if (entry.getValue().getFields().containsKey(head)) {
                return entry.getKey() + "." + field;
            }
        }
        return null;
    }

    /** Queries the rows again: setFilter, the query, the columns and the cells' text. */
    public void refreshData() {
        List<QFilter> filters = new ArrayList<>();
        List<QFilter> missing = new ArrayList<>();
        for (Map.Entry<String, List<Object>> f : commonFilter.entrySet()) {
            String path = queryPath(f.getKey());
            // the host gives one chosen value as "=", several as "in"
            QFilter filter = f.getValue().size() == 1 ? new QFilter(path == null ? f.getKey() : path, "=", f.getValue().get(0))
                    : new QFilter(path == null ? f.getKey() : path, "in", f.getValue());
            filters.add(filter);
            if (path == null) {
                missing.add(filter);
            }
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(event);
        }
        // a filter on a field that the entity lacks, and that no plug-in turned into another, is dropped
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        all.removeAll(missing);
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            all.addAll(list.getListFilterParameter().getQFilters());
            if (list.getListFilterParameter().getFilter() != null) {
                all.add(list.getListFilterParameter().getFilter());
            }
            if (list.getLinkQueryPkIdCollection() != null) {
                all.add(new QFilter("id", "in", new ArrayList<>(list.getLinkQueryPkIdCollection())));
            }
        }
        BillList billList = getBillList();
        all.addAll(billList.getQueryFilterParameter().getQFilters());
        queryFilters = all;
        for (CreateListDataProviderListener l : billList.getCreateListDataProviderListeners()) {
            l.createListDataProvider(new BeforeCreateListDataProviderArgs(billList));
        }
        String orderBy = event.getOrderBy() != null ? event.getOrderBy() : decl.getString("orderBy");
        List<DynamicObject> rows = Query.load(getListEntity(), all.toArray(new QFilter[0]), orderBy, -1);
        billList.setRows(rows);
        cells = packageRows(rows);
    }

    private List<IListColumn> columns() {
        List<IListColumn> columns = new ArrayList<>();
        JSONArray keys = decl.getJSONArray("columns");
        for (Object key : keys == null ? Arrays.asList("number", "name") : keys) {
            ListColumn column = new ListColumn();
            column.setKey(String.valueOf(key));
            column.setListFieldKey(String.valueOf(key));
            columns.add(column);
        }
        BillList billList = getBillList();
        for (CreateListColumnsListener l : billList.getCreateListColumnsListeners()) {
            l.createListColumns(new BeforeCreateListColumnsArgs(billList, columns));
        }
        return columns;
    }

    private List<Map<String, Object>> packageRows(List<DynamicObject> rows) {
        List<IListColumn> columns = columns();
        JSONArray dynamic = decl.getJSONArray("dynamicColumns");
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("id", row.getPkValue());
            for (IListColumn column : columns) {
                Object value = row.get(column.getListFieldKey());
                Object text = column instanceof ListColumn && column.getClass() != ListColumn.class
                        ? ((ListColumn) column).format(value) : text(value);
                shown.put(column.getKey(), packageCell(new ColumnDesc(column.getKey()), row, i, text));
            }
            for (int c = 0; dynamic != null && c < dynamic.size(); c++) {
                shown.put(dynamic.getString(c), packageCell(new DynamicTextColumnDesc(dynamic.getString(c)), row, i, ""));
            }
            list.add(shown);
        }
        return list;
    }

    private Object packageCell(AbstractColumnDesc column, DynamicObject row, int index, Object text) {
        PackageDataEvent event = new PackageDataEvent(column, row, index, text);
        for (AbstractListPlugin p : listPlugins()) {
            p.packageData(event);
        }
        return event.getFormatValue();
    }

    /** A cell's plain text: empty for no value, a reference by its name (or number), a date as yyyy-MM-dd, a decimal plain. */
    private static Object text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            return o.getValues().containsKey("name") ? o.getString("name")
                    : o.getValues().containsKey("number") ? o.getString("number") : o.getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) value) {
                list.add(text(o.getValues().containsKey("fbasedataid") ? o.get("fbasedataid") : o));
            }
            return list;
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof java.util.Date ? FormView.printable(value) : value;
    }

    @Override
    public void command(String cmd, List<String> args) {
        switch (cmd) {
            case "link":
                hyperLinkClick(args.get(0), Integer.parseInt(args.get(1)));
                break;
            case "filter":
                search(args.get(0), new ArrayList<Object>(args.subList(1, args.size())));
                break;
            case "openrow":
                showBill(OperationStatus.EDIT, Integer.parseInt(args.get(0)), false);
                break;
            default:
                super.command(cmd, args);
        }
    }

    private void hyperLinkClick(String field, int row) {
        BillList billList = getBillList();
        if (row < 0 || row >= billList.getRows().size()) {
            throw new IllegalArgumentException("no list row " + row);
        }
        billList.setCurrentRow(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, field, row, billList.getRows().get(row)));
        for (AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            showBill(OperationStatus.VIEW, row, false);
        }
    }

    /** A search on the filter panel with one field's values (none clears that field's filter). */
    private void search(String field, List<Object> values) {
        String reported = reportedField(field, values);
        commonFilter.remove(reported);
        if (!values.isEmpty()) {
            commonFilter.put(reported, values);
        }
        Map<String, List<Object>> current = new LinkedHashMap<>();
        current.put("FieldName", new ArrayList<Object>(Arrays.asList(reported)));
        current.put("Value", values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(current);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerSearchClick(args);
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerAfterSearchClick(args);
        }
        refreshData();
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        OperationResult result = super.invokeOperation(operationKey);
        if (result.isSuccess()) {
            if ("new".equals(operationKey)) {
                showBill(OperationStatus.ADDNEW, -1, false);
            } else if ("copy".equals(operationKey)) {
                showBill(OperationStatus.ADDNEW, -1, true);
            } else if ("refresh".equals(operationKey)) {
                refreshData();
            }
        }
        return result;
    }

    /**
     * Opens a bill of the listed entity through the plug-ins' beforeShowBill: a new one, a row's
     * (by index) or a copy of the first selected row (a new bill holding that row's data).
     */
    private void showBill(OperationStatus status, int row, boolean copy) {
        BillList billList = getBillList();
        Object pk = null;
        if (row >= 0) {
            pk = billList.getRows().get(row).getPkValue();
        } else if (copy && !billList.getSelectedRows().isEmpty()) {
            pk = billList.getSelectedRows().get(0).getPrimaryKeyValue();
        }
        BaseShowParameter bill = new BaseShowParameter();
        bill.setFormId(getListEntity());
        bill.setBillStatus(status);
        bill.setPkId(pk);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeShowBill(event);
        }
        if (event.isCancel() || copy && pk == null) {
            return;
        }
        FormView opened = open(bill, this);
        if (copy) {
            clearIds(opened.getDataModel().getDataEntity());
        }
    }

    /** A copy is a new bill: it and its entry rows lose their ids. */
    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()
                    && !((DynamicObjectCollection) v).get(0).getValues().containsKey("fbasedataid")) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }

    /** On a lookup list the OK (the runner's "return") returns the selected rows. */
    @Override
    public void returnDataToParent(Object data) {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp() && data instanceof Map) {
            data = getBillList().getSelectedRows();
        }
        super.returnDataToParent(data);
    }

    @Override
    public String describe(String key) {
        if (key != null) {
            return super.describe(key);
        }
        StringBuilder sb = new StringBuilder(super.describe(null));
        sb.append("  list ").append(getListEntity()).append(" (").append(cells.size()).append(" rows)")
                .append(queryFilters.isEmpty() ? "" : " filter " + queryFilters).append('\n');
        for (int i = 0; i < cells.size(); i++) {
            sb.append("    [").append(i).append("] ").append(cells.get(i)).append('\n');
        }
        return sb.toString();
    }
}
