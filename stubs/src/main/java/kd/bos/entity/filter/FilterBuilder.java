// Stand-in for the host platform's filter builder: a filter condition of an entity made into the
// filter's text ("field op value and ...") and a query filter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    public void buildFilter(boolean withFunctions) {
        List<String> texts = new ArrayList<>();
        QFilter all = null;
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            boolean many = "in".equals(row.getCompareType()) || row.getValue().size() > 1;
            Object value = many ? row.getValue() : (row.getValue().isEmpty() ? null : row.getValue().get(0));
            texts.add(row.getFieldName() + " " + row.getCompareType() + " " + (many ? "(" + joined(row.getValue()) + ")" : value));
            QFilter f = new QFilter(row.getFieldName(), many ? "in" : row.getCompareType(), value);
            all = all == null ? f : all.and(f);
        }
        filterObject = new FilterObject(String.join(" and ", texts), all);
    }

    private static String joined(List<Object> values) {
        List<String> list = new ArrayList<>();
        for (Object v : values) {
            list.add(String.valueOf(v));
        }
        return String.join(",", list);
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
