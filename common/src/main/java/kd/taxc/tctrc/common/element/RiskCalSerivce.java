/*
 * Computes one risk result for one organisation and period, and builds the itemised formula lists
 * shown on result screens. calRisk loads the risk definition by number and creates a Calculation
 * that caches element values for the whole call. Numeric risks go to calNumber, which substitutes
 * element values into the space-separated expression, evaluates it with CalculateService and picks
 * the first deviation row whose range holds the deviation. Every other type goes to calCheckItems,
 * which deletes the result's old records, evaluates each check item, saves one record per item and
 * sets a level only when all items are risks.
 */
package kd.taxc.tctrc.common.element;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceFactory;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.enums.RiskLevelDbEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * 风险计算：按风险定义，对一个组织一个期间算出风险结果与风险等级。
 * 数值型风险按表达式（json，以空格分隔的元素编码、常数与运算符）计算，再按偏差行的范围定级；
 * 抽查型与要素核对型风险逐个检查项判断，全部检查项都判定为风险时取风险等级行，并写检查项的结果记录。
 */
public class RiskCalSerivce {

    private static final String ENTITY_RISK_DEFINITION = "tctrc_risk_definition";
    private static final String ENTITY_RESULT_RECORDS = "tctrc_result_records";
    /**
     * A token counts as an operator when it occurs anywhere in this string, so +, <>, <=, abs( and
     * also = (found inside <=) all match.
     */
    private static final String OPERATORS = "+-*/()<><=>=abs(";
    /**
     * Flags in element results are compared as this text.
     */
    private static final String TRUE_STRING = "true";
    /** 检查项：存在时判定为风险 */
    private static final String EXIST = "1";
    /** 偏差类型：比例 */
    private static final String OFFSET_RATE = "2";
    /** 边界：不含 */
    private static final String BORDER_NO_INCLUDE = "1";
    /** 边界：含 */
    private static final String BORDER_INCLUDE = "2";
    /** 计算错误等级 */
    private static final String LEVEL_CAL_ERROR = "4";
    /**
     * Range bounds are stored as text and may hold these infinity markers instead of numbers.
     */
    public static final String NEGATIVE_INFINITY = "-∞";
    public static final String POSITIVE_INFINITY = "+∞";

    /**
     * 计算一个风险结果。返回键：json（计算所用的表达式或检查项结论）、risklevel、riskdesc、result、riskscore、
     * isDenominatorZero、isEmptyField（"true"/"false"）、filterFieldValueList（抽查过滤值，逗号分隔）。
     * 元素按本期间重新取数计算并保存元素结果；抽查型、要素核对型风险同时重写该结果的结果记录。
     */
    public static Map<String, String> calRisk(String resultId, Map<String, DynamicObject> eleInfo, String riskType,
            String orgId, String riskNumber, String deviatedStart, String start, String end) {
        DynamicObject risk = BusinessDataServiceHelper.loadSingle(ENTITY_RISK_DEFINITION, "id",
                new QFilter[]{new QFilter("number", QCP.equals, riskNumber)});
        // Both dates are parsed and formatted again through DateUtils, so Calculation always gets
        // them in DateUtils' default format; deviatedStart is passed on unchanged.
        String startStr = DateUtils.format(DateUtils.stringToDate(start));
        String endStr = DateUtils.format(DateUtils.stringToDate(end));
        Calculation cal = new Calculation(eleInfo, orgId, deviatedStart, startStr, endStr);
        Map<String, String> map = new HashMap<>(16);
        // Any type other than the numeric key, known or not, is treated as a check-item risk.
        if (RiskTypeEnum.NUMBER.getKey().equals(riskType)) {
            calNumber(risk, cal, map);
        } else {
            calCheckItems(risk, riskType, resultId, cal, map);
        }
        return map;
    }

    private static void calNumber(DynamicObject risk, Calculation cal, Map<String, String> map) {
        String json = risk.getString("json");
        StringBuilder expression = new StringBuilder();
        // isEmptyField starts true and is ANDed per element, so it stays true only when there is
        // no constant and every element reports empty: for A / B with both empty it is true, for A
        // + 1 it is false.
        boolean isEmptyField = true;
        boolean isDenominatorZero = false;
        for (String content : json.split(" ")) {
            if (StringUtil.isEmpty(content)) {
                continue;
            }
            String value = content;
            if (OPERATORS.contains(content)) {
                expression.append(content).append(' ');
                continue;
            }
            // Constants stay in the expression as written.
            if (ElementUtil.isConstantNumber(content, cal.eleInfo)) {
                isEmptyField = false;
            } else {
                Map<String, String> element = cal.element(content);
                isEmptyField &= TRUE_STRING.equals(element.get("isEmptyField"));
                isDenominatorZero |= TRUE_STRING.equals(element.get("isDenominatorZero"));
                // An element whose value is the text null (any case) counts as 0, so A + 5 with A
                // null becomes 0 + 5; a missing value leaves the element code itself in the
                // expression.
                value = element.get("value") == null ? content : "null".equalsIgnoreCase(element.get("value")) ? "0" : element.get("value");
            }
            expression.append(value).append(' ');
        }
        // A trial evaluation catches a zero divisor that only appears after substitution, e.g. A /
        // B with B = 0 gives 100 / 0. It is skipped when all elements are empty, because the
        // branch below returns in that case anyway.
        isDenominatorZero |= !isEmptyField && isDenominatorZero(expression.toString());
        map.put("json", json);
        map.put("isEmptyField", String.valueOf(isEmptyField));
        map.put("isDenominatorZero", String.valueOf(isDenominatorZero));
        // Either flag ends the calculation with result null and the calculation error level;
        // riskscore is not put in this case.
        if (isEmptyField || isDenominatorZero) {
            map.put("result", "null");
            map.put("risklevel", LEVEL_CAL_ERROR);
            map.put("riskdesc", "");
            return;
        }
        // The value is set to scale 4 before ranges are matched, e.g. 1 / 3 evaluates to
        // 0.3333333333 and is stored as 0.3333.
        BigDecimal result = BigDecimalUtil.setScale(CalculateService.calculate(expression.toString()), 4);
        map.put("result", result.toPlainString());
        DynamicObject levelRow = null;
        // Rows are tried in entry order and the first whose range holds the deviation wins, so
        // with overlapping ranges the earlier row decides; no match means no risk with score 0.
        for (DynamicObject row : findDeviationRows(risk, cal.orgId)) {
            if (inRange(deviation(result, row), row)) {
                levelRow = row;
                break;
            }
        }
        putLevel(map, levelRow);
    }

    /**
     * 偏差行：运行组织所在的自定义偏差组，没有时用默认组（itemid 为空或 "0"，或未设组织）
     */
    private static List<DynamicObject> findDeviationRows(DynamicObject risk, String orgId) {
        // A row with itemid empty or 0 counts as default even if it lists organisations; rows of
        // groups that do not list the organisation are dropped.
        List<DynamicObject> defaultRows = new ArrayList<>();
        List<DynamicObject> customRows = new ArrayList<>();
        for (DynamicObject row : risk.getDynamicObjectCollection("entryentity")) {
            if (EmptyCheckUtils.isEmpty(row.get("itemid")) || "0".equals(row.getString("itemid"))
                    || EmptyCheckUtils.isEmpty(row.get("orgs1"))) {
                defaultRows.add(row);
            } else if (("," + row.getString("orgs1") + ",").contains("," + orgId + ",")) {
                customRows.add(row);
            }
        }
        // Custom rows, when present, replace every default row rather than being tried first.
        return customRows.isEmpty() ? defaultRows : customRows;
    }

    /**
     * 结果相对对标值的偏差：对标方式为 "1" 时，比例偏差为 (结果-对标值)/对标值*100，金额偏差为 结果-对标值；
     * 其他对标方式直接用结果
     */
    private static BigDecimal deviation(BigDecimal result, DynamicObject row) {
        // For result 120 and benchmark 100, the rate offset gives (120-100)*100/100 = 20.0000 and
        // any other offset code gives 20; without benchmarking 1, the range is compared with 120
        // itself.
        if (!"1".equals(row.getString("benchmarking1"))) {
            return result;
        }
        BigDecimal bmValue = BigDecimalUtil.toBigDecimal(row.get("bmvalue1"));
        if (OFFSET_RATE.equals(row.getString("offset"))) {
            return BigDecimalUtil.divideObject(result.subtract(bmValue).multiply(BigDecimal.valueOf(100)), bmValue, 4);
        }
        return result.subtract(bmValue);
    }

    /**
     * 偏差是否落在行的范围内：边界 "1" 不含、"2" 含，“-∞”“+∞”为无界
     */
    public static boolean inRange(BigDecimal value, DynamicObject row) {
        // A bound that is neither a number nor an infinity marker parses to null, which makes that
        // side fail, so the row never matches.
        BigDecimal min = getRangeBigDecimal(row.getString("range"));
        BigDecimal max = getRangeBigDecimal(row.getString("rangemax"));
        // An infinite or null bound passes without a border check, and a border code other than 1
        // or 2 fails that side. With range 0 border 2 and rangemax 10 border 1, a value of 0 is
        // inside and 10 is not.
        boolean aboveMin = isInfinity(row.getString("range")) || min != null
                && (BORDER_NO_INCLUDE.equals(row.getString("minborder")) ? value.compareTo(min) > 0
                : BORDER_INCLUDE.equals(row.getString("minborder")) && value.compareTo(min) >= 0);
        boolean belowMax = isInfinity(row.getString("rangemax")) || max != null
                && (BORDER_NO_INCLUDE.equals(row.getString("maxborder")) ? value.compareTo(max) < 0
                : BORDER_INCLUDE.equals(row.getString("maxborder")) && value.compareTo(max) <= 0);
        return aboveMin && belowMax;
    }

    private static boolean isInfinity(String range) {
        // Any text containing ∞ counts, so -∞, +∞ and ∞ are all unbounded on whichever side they
        // appear.
        return range == null || range.contains("∞");
    }

    /**
     * 等级行的等级、分数与风险提示；没有等级行时为无风险
     */
    private static void putLevel(Map<String, String> map, DynamicObject levelRow) {
        // No level row means the no-risk code with score 0 and an empty tip.
        if (levelRow == null) {
            map.put("risklevel", RiskLevelDbEnum.NO_RISK.getCode());
            map.put("riskscore", "0");
            map.put("riskdesc", "");
        } else {
            map.put("risklevel", levelRow.getString("rlevel.id"));
            map.put("riskscore", levelRow.getString("riskscore"));
            map.put("riskdesc", levelRow.getString("explain"));
        }
    }

    /**
     * 抽查型、要素核对型：每个检查项（entryentity 行）写一条结果记录，全部检查项都判定为风险时取第一条风险等级行
     */
    private static void calCheckItems(DynamicObject risk, String riskType, String resultId, Calculation cal,
            Map<String, String> map) {
        // Old records of this result are deleted first so a rerun replaces them; resultId must be
        // a numeric string.
        DeleteServiceHelper.delete(ENTITY_RESULT_RECORDS, new QFilter[]{new QFilter("resultid", QCP.equals, Long.parseLong(resultId))});
        boolean allRisk = true;
        List<String> filterValues = new ArrayList<>();
        List<Map<String, Object>> conclusions = new ArrayList<>();
        List<Boolean> emptyFlags = new ArrayList<>();
        DynamicObjectCollection items = risk.getDynamicObjectCollection("entryentity");
        for (DynamicObject item : items) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY_RESULT_RECORDS);
            record.set("resultid", Long.parseLong(resultId));
            // The item's title, exist flag, rule and text are copied so each record stands on its
            // own.
            for (String field : new String[]{"title", "exist", "json_tag", "text"}) {
                record.set(field, item.getString(field));
            }
            boolean exists;
            if (RiskTypeEnum.SAMPLING.getKey().equals(riskType)) {
                // Sampling looks for business rows through the item's rule; every other type is
                // verified by comparing element values.
                exists = sample(item.getString("json_tag"), cal, record, filterValues);
            } else {
                exists = verify(item.getString("json_tag"), cal, record, emptyFlags);
            }
            // exist 为空或 "1"：存在该情况时为风险；其他：不存在时为风险
            boolean expectExist = StringUtil.isEmpty(item.getString("exist")) || EXIST.equals(item.getString("exist"));
            // An item is a risk when what was found matches what it expects: exist 1 with rows
            // found is a risk, and exist 0 with no rows found is also a risk.
            boolean isRisk = expectExist == exists;
            record.set("isrisk", isRisk);
            // Each record is saved inside the loop, one save per item.
            SaveServiceHelper.save(new DynamicObject[]{record});
            allRisk &= isRisk;
            Map<String, Object> conclusion = new HashMap<>(4);
            conclusion.put("title", item.getString("title"));
            conclusion.put("exist", exists);
            conclusion.put("isrisk", isRisk);
            conclusions.add(conclusion);
        }
        DynamicObjectCollection levels = risk.getDynamicObjectCollection("risklevelentryentity");
        // allRisk starts true, so the emptiness check keeps a risk with no items at no risk; a
        // level also needs at least one level row, and only the first is used.
        putLevel(map, allRisk && !items.isEmpty() && !levels.isEmpty() ? levels.get(0) : null);
        map.put("json", SerializationUtils.toJsonString(conclusions));
        map.put("result", String.valueOf(allRisk && !items.isEmpty()));
        // True only when at least one element was read and every one was empty; sampling records
        // no flags, so sampling risks always give false.
        map.put("isEmptyField", String.valueOf(!emptyFlags.isEmpty() && !emptyFlags.contains(Boolean.FALSE)));
        map.put("isDenominatorZero", "false");
        // Holds one value per filter row across all sampled items, with empty text for a row
        // without a value; verification adds none.
        map.put("filterFieldValueList", String.join(",", filterValues));
    }

    /**
     * 抽查一个检查项：按取数规则查出本组织本期间的业务数据，每行的取数字段写成记录分录（index 为该行的 id，key、value）
     */
    private static boolean sample(String jsonTag, Calculation cal, DynamicObject record, List<String> filterValues) {
        // The rule supplies the data source id (tableid), the chosen field entry ids (fieldid) and
        // the filter JSON used below.
        Map<String, String> rule = ElementUtil.findRule(jsonTag, cal.orgId);
        record.set("tableid", rule.get("tableid"));
        record.set("fieldid", rule.get("fieldid"));
        // Each returned row carries the data source header plus one of its field entries.
        DynamicObjectCollection configRows = QueryServiceHelper.query("tctb_custom_datasource",
                "name,subname,ischild,entryentity.id,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,"
                + "entryentity.yearstate,entryentity.monthstate",
                new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(rule.get("tableid")))});
        Map<String, DynamicObject> flags = new HashMap<>(4);
        // fieldid is a comma-separated list of entry ids; empty means no fields are listed.
        List<String> fieldIds = Arrays.asList(StringUtil.isEmpty(rule.get("fieldid")) ? new String[0] : rule.get("fieldid").split(","));
        List<String> fields = new ArrayList<>();
        for (DynamicObject d : configRows) {
            // For each of the org, date, year and month flags, the field row marked true is kept;
            // if several are marked, the last one wins.
            for (String flag : new String[]{"orgstate", "datastate", "yearstate", "monthstate"}) {
                if (TRUE_STRING.equals(d.getString("entryentity." + flag))) {
                    flags.put(flag, d);
                }
            }
            if (fieldIds.contains(d.getString("entryentity.id"))) {
                fields.add(d.getString("entryentity.fieldname"));
            }
        }
        // Only the first value of each filter row is kept, one entry per row, so positions stay
        // aligned with the filter rows.
        for (Map<String, Object> filterRow : filterRows(rule.get("filterJson"))) {
            List<Object> values = kd.taxc.tctrc.common.element.factory.ElementSqlService.filterValues(filterRow.get("Value"));
            filterValues.add(values.isEmpty() ? "" : String.valueOf(values.get(0)));
        }
        // Header values are the same on every row, so the first row is used; the data source must
        // return at least one row or get(0) throws.
        DynamicObject config = configRows.get(0);
        DynamicObjectCollection rows = ElementSqlServiceFactory.factory(config.getBoolean("ischild"), config.getString("name"))
                .queryRows(cal.orgId, DateUtils.stringToDate(cal.start), DateUtils.stringToDate(cal.end), rule,
                        flags.get("orgstate"), flags.get("datastate"), config.getString("name"), config.getString("subname"),
                        "id," + String.join(",", fields), flags.get("yearstate"), flags.get("monthstate"));
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        // One entry per row per field: two rows and three fields give six entries, each indexed by
        // its row id.
        for (int i = 0; i < rows.size(); i++) {
            for (String field : fields) {
                DynamicObject entry = entries.addNew();
                entry.set("index", rows.get(i).getString("id"));
                entry.set("key", field);
                entry.set("value", rows.get(i).getString(field));
            }
        }
        // The item exists when any row was found.
        return !rows.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> filterRows(String filterJson) {
        if (StringUtil.isEmpty(filterJson)) {
            return new ArrayList<>();
        }
        // FilterRow is cast to a list of maps; a missing key or empty JSON gives an empty list.
        Object rows = JSON.parseObject(filterJson).get("FilterRow");
        return rows == null ? new ArrayList<>() : (List<Map<String, Object>>) rows;
    }

    /**
     * 核对一个检查项：每个条件比较元素与对比元素的值（没有对比元素时与0比较），有一个不相等即存在该情况。
     * 各元素是否无数据记入 emptyFlags
     */
    private static boolean verify(String jsonTag, Calculation cal, DynamicObject record, List<Boolean> emptyFlags) {
        List<FilterElement> conditions = SerializationUtils.fromJsonStringToList(jsonTag, FilterElement.class);
        // Conditions name elements by id while the calculation takes element numbers, so the
        // elements are re-keyed by id.
        Map<String, DynamicObject> id2Element = new HashMap<>(cal.eleInfo.size());
        cal.eleInfo.values().forEach(e -> id2Element.put(e.getString("id"), e));
        List<String> ids = new ArrayList<>();
        boolean exists = false;
        for (FilterElement condition : conditions == null ? new ArrayList<FilterElement>() : conditions) {
            // The contrast element is optional; without it values[1] stays null.
            FilterElement.EleValue contrast = condition.getContrastValue() == null ? null : condition.getContrastValue().getElement();
            String[] values = new String[2];
            FilterElement.EleValue[] elements = {condition.getElement(), contrast};
            for (int i = 0; i < 2; i++) {
                DynamicObject element = elements[i] == null ? null : id2Element.get(elements[i].getId());
                // An element id not in eleInfo is skipped, leaving its value null and adding no
                // flag.
                if (element == null) {
                    continue;
                }
                ids.add(element.getString("id"));
                Map<String, String> result = cal.element(element.getString("number"));
                emptyFlags.add(TRUE_STRING.equals(result.get("isEmptyField")));
                values[i] = result.get("value");
            }
            // compareTo ignores scale, so 5.00 and 5 are equal. The loop does not stop at the
            // first difference, so every condition's elements are still fetched and flagged.
            exists |= BigDecimalUtil.toBigDecimal(values[0]).compareTo(BigDecimalUtil.toBigDecimal(values[1])) != 0;
        }
        // The record's fieldid lists each element used once, in first-use order.
        record.set("fieldid", ids.stream().distinct().collect(Collectors.joining(",")));
        return exists;
    }

    /**
     * 表达式中是否有除数为零的除法
     */
    public static Boolean isDenominatorZero(String expression) {
        // The whole evaluation runs only for its exceptions and its value is discarded.
        // ArithmeticException must be caught before RuntimeException, its superclass, and a syntax
        // error gives false.
        try {
            CalculateService.calculate(expression);
            return Boolean.FALSE;
        } catch (ArithmeticException e) {
            return Boolean.TRUE;
        } catch (RuntimeException e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 范围值转为数字：“-∞”为 Integer.MIN_VALUE，“+∞”“∞”为 Integer.MAX_VALUE；不是数字时为null
     */
    public static BigDecimal getRangeBigDecimal(String range) {
        String value = getRangeValueString(range);
        try {
            // The text is trimmed before parsing: " 12.5 " gives 12.5, while null or "abc" gives
            // null.
            return value == null ? null : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 范围文字中的无穷转为边界数字的文字，其他原样返回
     */
    public static String getRangeValueString(String range) {
        // Only these exact texts are converted; any other text, including one that merely contains
        // ∞, is returned as is.
        if (NEGATIVE_INFINITY.equals(range)) {
            return String.valueOf(Integer.MIN_VALUE);
        }
        if (POSITIVE_INFINITY.equals(range) || "∞".equals(range)) {
            return String.valueOf(Integer.MAX_VALUE);
        }
        return range;
    }

    /**
     * 表达式拆成公式项：type "0" 为表达式本身的各项，"1" 为把组合元素逐层展开到底层元素后的各项。
     * 元素项的值取本组织本期间已保存的元素结果。
     */
    public static List<Formula> queryFormula(String json, String type, Date start, Date end, String orgId,
            Map<String, DynamicObject> eleInfo) {
        // Type 1 expands composite elements first; any other type uses json as given.
        String expression = "1".equals(type) ? expandToBottom(json, eleInfo) : json;
        List<Formula> formulas = new ArrayList<>();
        List<Formula> elements = new ArrayList<>();
        for (String content : expression == null ? new String[0] : expression.split(" ")) {
            if (StringUtil.isEmpty(content)) {
                continue;
            }
            Formula formula;
            DynamicObject element = eleInfo.get(content);
            // The operator test comes before the element lookup, so a code that occurs inside the
            // operator text is shown as an operator.
            if (OPERATORS.contains(content)) {
                formula = new Formula("0", content);
            } else if (element == null) {
                // Tokens that are neither operators nor known elements are shown as constants,
                // with their own text as value.
                formula = new Formula("3", content);
                formula.setValue(content);
            } else {
                formula = new Formula("1", element.getString("name"));
                formula.setCode(content);
                formula.setDescribe(element.getString("describe"));
                formula.setStartDate(start);
                formula.setEndDate(end);
                elements.add(formula);
            }
            formulas.add(formula);
        }
        // Values for all element tokens are fetched in one call, even when there are none.
        List<Formula> values = ElementSqlService.queryElementValues(orgId, elements, start, end);
        // Keyed by code: repeated tokens of one element share one value, and if a code comes back
        // twice the later row wins.
        Map<String, Formula> code2Value = new HashMap<>(16);
        for (Formula value : values == null ? new ArrayList<Formula>() : values) {
            code2Value.put(value.getCode(), value);
        }
        for (Formula formula : elements) {
            Formula value = code2Value.get(formula.getCode());
            // An element with no stored result shows a null value, empty flag true and
            // zero-divisor flag false.
            formula.setValue(value == null ? null : value.getValue());
            formula.setIsEmptyField(value == null ? TRUE_STRING : value.getIsEmptyField());
            formula.setIsDenominatorZero(value == null ? "false" : value.getIsDenominatorZero());
        }
        return formulas;
    }

    /**
     * 一个元素自己的公式项（底层元素没有公式项），取风险结果的组织与期间的元素结果
     */
    public static List<Formula> queryFormulaByeElement(DynamicObject result, DynamicObject eleGroup,
            Map<String, DynamicObject> eleInfo) {
        // A bottom element has no formula, so its list is empty; otherwise the formula comes from
        // the element's json_tag.
        String formula = TRUE_STRING.equals(eleGroup.getString("bottom")) ? "" : formulaOf(eleInfo.get(eleGroup.getString("number")));
        return queryFormula(formula, "0", result.getDate("startdate"), result.getDate("enddate"),
                result.getString("runorg.id"), eleInfo);
    }

    private static String formulaOf(DynamicObject element) {
        if (element == null || StringUtil.isEmpty(element.getString("json_tag"))) {
            return "";
        }
        // json_tag must be a JSON object; its formula entry is used, and a missing entry gives
        // empty text.
        Map<?, ?> jsonTag = SerializationUtils.fromJsonString(element.getString("json_tag"), Map.class);
        return jsonTag.get("formula") == null ? "" : String.valueOf(jsonTag.get("formula"));
    }

    private static String expandToBottom(String json, Map<String, DynamicObject> eleInfo) {
        StringBuilder sb = new StringBuilder();
        for (String content : json == null ? new String[0] : json.split(" ")) {
            DynamicObject element = eleInfo.get(content);
            if (element != null && !TRUE_STRING.equals(element.getString("bottom"))) {
                // Each composite element is replaced, recursively, by its own formula in brackets:
                // with A = B + C and B, C bottom, A * 2 becomes ( B + C ) * 2. The brackets keep
                // the sub-formula's precedence. Formulas must not lead back to an element already
                // being expanded, or the recursion never ends.
                sb.append("( ").append(expandToBottom(formulaOf(element), eleInfo)).append(") ");
            } else if (StringUtil.isNotEmpty(content)) {
                // Tokens that are not composite elements are kept as they are; empty tokens from
                // double spaces are dropped.
                sb.append(content).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * 一次风险计算的元素取数：同一元素同一期间只算一次，元素结果按使用类型 "0" 保存
     */
    private static class Calculation {
        private final Map<String, DynamicObject> eleInfo;
        private final String orgId;
        /**
         * Passed unchanged from calRisk, unlike start and end, which are reformatted there.
         */
        private final String originalStart;
        private final String start;
        private final String end;
        private final RiskElementSqlService service = new RiskElementSqlService();
        /**
         * Shared by every element() call of one calRisk, so an element used several times is
         * computed once; it is not kept across calls.
         */
        private final Map<String, Map<String, String>> cache = new HashMap<>(16);

        Calculation(Map<String, DynamicObject> eleInfo, String orgId, String originalStart, String start, String end) {
            this.eleInfo = eleInfo;
            this.orgId = orgId;
            this.originalStart = originalStart;
            this.start = start;
            this.end = end;
        }

        Map<String, String> element(String code) {
            return service.calElement(eleInfo, cache, new ArrayList<>(), orgId, code, originalStart, start, end, null);
        }
    }
}
