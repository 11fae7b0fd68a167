/*
 * Turns a data-source configuration and a rule into ORM filters, queries a business entity through
 * QueryServiceHelper, and sums the selected fields. queryRows builds three kinds of filter: the
 * organization, a period taken from either a date field or a year/month pair, and extra conditions
 * parsed from the rule's filterJson. queryElement folds each returned row into a single value
 * column, and queryElementByBalance adds those row values into one total. queryElementByMultiData
 * ignores the configuration and filters fixed org and period fields, optionally also by tax type
 * and draft purpose. No state is kept between calls.
 */
package kd.taxc.tctrc.common.element.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * 取数服务：按取数表配置，从业务表取出某组织某期间的字段值。
 * 取数表配置的分录行标出组织字段（orgstate）、日期字段（datastate）或年、月字段（yearstate、monthstate），
 * 取数规则的 filterJson 给出其余过滤条件：{"FilterRow": [{"FieldName": 字段, "CompareType": "=", "Value": 值或值列表}]}，
 * 比较符同 QFilter（=、!=、>、>=、<、<=、in、like 等）。
 */
public class ElementSqlService {

    /**
     * Path to the field name in a configuration object's entry; every configuration object passed
     * in (org, date, year, month and field rows) is read through it.
     */
    private static final String FIELD_NAME = "entryentity.fieldname";

    /**
     * 取数字段：配置分录的字段名，按规则中的分录顺序
     */
    public List<String> findSelectFieldList(boolean ischild, List<DynamicObject> fields, String name, String subname,
            Map<String, String> ruleMap) {
        // Keeps the input order and any duplicates, and returns an empty list for an empty input.
        List<String> list = new ArrayList<>(fields.size());
        for (DynamicObject field : fields) {
            list.add(field.getString(FIELD_NAME));
        }
        return list;
    }

    /**
     * 取数：每条符合条件的业务数据一行，唯一的一列 value 为该行各取数字段之和
     */
    public DynamicObjectCollection queryElement(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
            DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields,
            String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr,
            String endDateStr, String dataType) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(name), null);
        for (DynamicObject row : queryRows(orgid, startDate, endDate, ruleMap, orgstate, datastate, name, subname,
                selectFields, yearstate, monthstate)) {
            // Starts as null, so a row whose fields are all null gets a null value rather than
            // zero; with fields "a,b", a = 10 and b = null, the row value is 10.
            BigDecimal sum = null;
            // The split reuses the comma list that was queried, so each name must match a selected
            // field exactly, with no spaces.
            for (String field : selectFields.split(",")) {
                if (row.get(field) != null) {
                    sum = BigDecimalUtil.addObject(sum, row.get(field));
                }
            }
            DynamicObject value = new DynamicObject(result.getDynamicObjectType());
            value.set("value", sum);
            result.add(value);
        }
        return result;
    }

    /**
     * 抽查取数：符合条件的业务数据，每行含各取数字段
     */
    public DynamicObjectCollection queryRows(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
            DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields,
            DynamicObject yearstate, DynamicObject monthstate) {
        List<QFilter> filters = new ArrayList<>();
        // orgstate is required, and orgid must parse as a long or parseLong throws
        // NumberFormatException.
        filters.add(new QFilter(orgstate.getString(FIELD_NAME), QCP.equals, Long.parseLong(orgid)));
        // A date field takes priority over the year/month pair, and both bounds are inclusive;
        // when neither is configured, rows from every period are returned.
        if (datastate != null) {
            String dateField = datastate.getString(FIELD_NAME);
            filters.add(new QFilter(dateField, QCP.large_equals, startDate));
            filters.add(new QFilter(dateField, QCP.less_equals, endDate));
        } else if (yearstate != null && monthstate != null) {
            filters.add(monthFilter(yearstate.getString(FIELD_NAME), monthstate.getString(FIELD_NAME), startDate, endDate));
        }
        // A null ruleMap or a missing filterJson adds no conditions.
        filters.addAll(parseFilter(ruleMap == null ? null : ruleMap.get("filterJson")));
        // The sub-entity is queried only when subname is non-empty and the org configuration is
        // not marked ischild; otherwise the main entity name is used.
        String entity = StringUtil.isNotEmpty(subname) && !isChild(orgstate) ? subname : name;
        return QueryServiceHelper.query(entity, selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 余额表取数：各行取数之和，无数据时为null
     */
    public BigDecimal queryElementByBalance(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
            DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields,
            String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr,
            String endDateStr, String dataType) {
        // Rows whose value is null are skipped, so rows of 5, null and 7 give 12, and no rows at
        // all give null rather than zero.
        BigDecimal sum = null;
        for (DynamicObject row : queryElement(orgid, startDate, endDate, ruleMap, orgstate, datastate, name, subname,
                selectFields, tabletype, yearstate, monthstate, startDateStr, endDateStr, dataType)) {
            if (row.get("value") != null) {
                sum = BigDecimalUtil.addObject(sum, row.get("value"));
            }
        }
        return sum;
    }

    /**
     * 按税种、底稿用途取数的表（计提、申报主表）：组织字段 org，所属期字段 skssqq、skssqz；
     * 没有取数字段时取规则中的 field。无数据时为null
     */
    public BigDecimal queryElementByMultiData(String orgid, Date startDate, Date endDate, String tabletype, String name,
            String selectFields, Long taxType, String draftPurpose, Map<String, String> ruleMap) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, Long.parseLong(orgid)));
        filters.add(new QFilter("skssqq", QCP.large_equals, startDate));
        filters.add(new QFilter("skssqz", QCP.less_equals, endDate));
        // A null or zero taxType leaves tax type unfiltered, and a blank draftPurpose does the
        // same for draft purpose.
        if (taxType != null && taxType != 0L) {
            filters.add(new QFilter("taxtype", QCP.equals, taxType));
        }
        if (StringUtil.isNotEmpty(draftPurpose)) {
            filters.add(new QFilter("draftpurpose", QCP.equals, draftPurpose));
        }
        // Unlike in queryRows, ruleMap must be non-null here, because get is called on it
        // directly.
        filters.addAll(parseFilter(ruleMap.get("filterJson")));
        // When selectFields is empty, the rule's field value is both queried and split for
        // summing, so it must be a comma list of field names.
        String fields = StringUtil.isNotEmpty(selectFields) ? selectFields : ruleMap.get("field");
        BigDecimal sum = null;
        // Every field of every row goes into one total, so a row with a = 3 and b = 4 plus a row
        // with a = 1 gives 8.
        for (DynamicObject row : QueryServiceHelper.query(name, fields, filters.toArray(new QFilter[0]))) {
            for (String field : fields.split(",")) {
                if (row.get(field) != null) {
                    sum = BigDecimalUtil.addObject(sum, row.get(field));
                }
            }
        }
        return sum;
    }

    private static boolean isChild(DynamicObject config) {
        return config.getBoolean("ischild");
    }

    /**
     * 年、月两个字段落在 start..end 的月份内
     */
    private static QFilter monthFilter(String yearField, String monthField, Date startDate, Date endDate) {
        // Steps one month at a time from startDate, keeping its day and time, while the calendar
        // is not after endDate; start 2023-11-01 and end 2024-01-31 give November 2023, December
        // 2023 and January 2024.
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        QFilter filter = null;
        while (!c.getTime().after(endDate)) {
            // Calendar.MONTH is zero-based, so 1 is added to match month values 1 to 12.
            QFilter month = new QFilter(yearField, QCP.equals, (long) c.get(Calendar.YEAR))
                    .and(new QFilter(monthField, QCP.equals, (long) c.get(Calendar.MONTH) + 1));
            // The months are joined with OR; if startDate is after endDate, no month is added and
            // null is returned.
            filter = filter == null ? month : filter.or(month);
            c.add(Calendar.MONTH, 1);
        }
        return filter;
    }

    /**
     * 过滤条件 {"FilterRow": [...]} 转为 QFilter；值为空的条件不参与过滤
     */
    private static List<QFilter> parseFilter(String filterJson) {
        List<QFilter> filters = new ArrayList<>();
        // A null or empty string yields an empty list, and so does JSON without a FilterRow array.
        if (StringUtil.isEmpty(filterJson)) {
            return filters;
        }
        JSONArray rows = JSON.parseObject(filterJson).getJSONArray("FilterRow");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            List<Object> values = filterValues(row.get("Value"));
            if (EmptyCheckUtils.isEmpty(values)) {
                continue;
            }
            // A missing CompareType defaults to equals.
            String compareType = StringUtil.isEmpty(row.getString("CompareType")) ? QCP.equals : row.getString("CompareType");
            // Only in and not in receive the whole list; every other operator uses the first
            // value, so Value ["A", "B"] with "=" filters on "A" alone.
            Object value = QCP.in.equals(compareType) || QCP.not_in.equals(compareType) ? values : values.get(0);
            filters.add(new QFilter(row.getString("FieldName"), compareType, value));
        }
        return filters;
    }

    /**
     * 过滤条件的值：单个值，或值列表（列表项可以是 {"Value": 值}）
     */
    public static List<Object> filterValues(Object value) {
        List<Object> values = new ArrayList<>();
        // A non-collection value is wrapped as a one-item list, and map items are unwrapped
        // through their "Value" key, so [{"Value": "01"}, "02"] gives ["01", "02"].
        for (Object v : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
            Object plain = v instanceof Map ? ((Map<?, ?>) v).get("Value") : v;
            // Items that EmptyCheckUtils judges empty are dropped, so a list holding only empty
            // items makes parseFilter skip that condition.
            if (EmptyCheckUtils.isNotEmpty(plain)) {
                values.add(plain);
            }
        }
        return values;
    }
}
