// Stand-in for the host platform's filter grid: the filter columns it offers, its entity and the
// condition the user enters (kept in its state). Runner: "condition KEY FIELD OP VALUE..." adds a
// condition row (the column must be offered with that compare type; a base data value must be a
// row that the F7 listeners' filters let through), "condition KEY clear" removes them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Commandable;

public class FilterGrid extends Control implements Commandable {
    private final FilterGridState filterGridState = new FilterGridState();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        filterColumns = columns;
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> column : columns) {
            names.add(column.get("fieldName") + ":" + column.get("fieldCaption") + column.get("compareTypes"));
        }
        state.put("columns", names.toString());
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        state.put("entity", entityNumber);
    }

    public void SetValue(FilterCondition condition) {
        filterGridState.setFilterCondition(condition == null ? new FilterCondition() : condition);
        state.put("condition", filterGridState.getFilterCondition().getFilterRow().toString());
    }

    public void command(String cmd, List<String> args) {
        FilterCondition condition = filterGridState.getFilterCondition();
        if ("clear".equals(args.get(0))) {
            condition.getFilterRow().clear();
            SetValue(condition);
            return;
        }
        String field = args.get(0);
        Map<String, Object> column = null;
        for (Map<String, Object> c : filterColumns) {
            if (field.equals(c.get("fieldName"))) {
                column = c;
            }
        }
        if (column == null) {
            throw new IllegalArgumentException(key + " offers no column " + field);
        }
        String operator = CompareTypeDto.of(args.get(1)).getOperator();
        boolean offered = false;
        for (Object type : (List<?>) column.get("compareTypes")) {
            offered |= operator.equals(((CompareTypeDto) type).getOperator());
        }
        if (!offered) {
            throw new IllegalArgumentException(field + " offers no compare type " + operator);
        }
        List<Object> values = new ArrayList<>(args.subList(2, args.size()));
        if (column.get("refEntityId") != null) {
            checkSelectable(field, (String) column.get("refEntityId"), values);
        }
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(operator);
        row.setValue(values);
        condition.getFilterRow().add(row);
        SetValue(condition);
    }

    /** Base data values are picked on an F7 list: only rows that the listeners' filters let through. */
    private void checkSelectable(String field, String refEntity, List<Object> values) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, field, refEntity);
        for (BeforeFilterF7SelectListener l : beforeF7SelectListeners) {
            l.beforeF7Select(evt);
        }
        String property = field.substring(field.lastIndexOf('.') + 1);
        for (Object value : values) {
            List<QFilter> filters = new ArrayList<>(evt.getCustomQFilters());
            filters.add(new QFilter(property, "=", value));
            if (!QueryServiceHelper.exists(refEntity, filters.toArray(new QFilter[0]))) {
                throw new IllegalArgumentException(value + " cannot be picked for " + field);
            }
        }
    }
}
