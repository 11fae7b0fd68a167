/*
 * Turns an element's json_tag text into flat string maps of fetch rules and tells constants apart
 * from element codes in formula terms. findRule reads one rule object, and findNewRule reads
 * either one object or an array of them. Both go through toRuleMap, which flattens each JSON entry
 * to a string and renames tableid and fieldid by a suffix.
 */
package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 元素取数规则工具。
 * 抽查项与底层元素的 json_tag 是一条取数规则 {"tableid": 取数表id, "fieldid": 取数表分录id（逗号分隔）,
 * "filterJson": 过滤条件}；底层元素也可以是多条规则的数组，其值为各规则取数之和。
 */
public class ElementUtil {

    /**
     * 抽查项的取数规则：键 tableid、fieldid、filterJson；json_tag 为空时返回null
     */
    public static Map<String, String> findRule(String jsonTag, String orgid) {
        if (StringUtil.isEmpty(jsonTag)) {
            return null;
        }
        // The empty suffix leaves tableid and fieldid unchanged for spot-check items.
        return toRuleMap(JSON.parseObject(jsonTag), "");
    }

    /**
     * 底层元素的取数规则列表，键加“d”：tableidd、fieldidd，另有 filterJson。
     * 规则里的 querystartdate/queryenddate 会让该规则改按自己的期间取数（isNeedChangeQueryDate 为 "1"）。
     */
    public static List<Map<String, String>> findNewRule(String jsonTag, String orgid, Date startDate, Date endDate,
            Date dataSourceDate) {
        List<Map<String, String>> rules = new ArrayList<>();
        if (StringUtil.isEmpty(jsonTag)) {
            return rules;
        }
        Object parsed = JSON.parse(jsonTag);
        // A single object is wrapped into a one-item array. Any other JSON value, such as a
        // number, leaves the array empty, so no rules are returned.
        JSONArray items = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            items.add(parsed);
        }
        for (int i = 0; i < items.size(); i++) {
            Map<String, String> rule = toRuleMap(items.getJSONObject(i), "d");
            // Both dates must be non-empty before the rule is marked. With only one of them, the
            // rule keeps the caller's period.
            if (StringUtil.isNotEmpty(rule.get("querystartdate")) && StringUtil.isNotEmpty(rule.get("queryenddate"))) {
                rule.put("isNeedChangeQueryDate", "1");
            }
            rules.add(rule);
        }
        return rules;
    }

    private static Map<String, String> toRuleMap(JSONObject json, String suffix) {
        Map<String, String> rule = new HashMap<>(8);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            // Only these two keys get the suffix; for example, "tableid" becomes "tableidd" when
            // the suffix is "d". Every other key is kept as it is.
            String key = "tableid".equals(e.getKey()) || "fieldid".equals(e.getKey()) ? e.getKey() + suffix : e.getKey();
            // Non-string values are written back as JSON text. A nested filterJson object
            // therefore stays a JSON string, and a number 5 becomes "5".
            rule.put(key, v == null ? null : v instanceof String ? (String) v : JSON.toJSONString(v));
        }
        return rule;
    }

    /**
     * 公式中的一项是否为常数：能解析为数字且不是某个元素的编码
     */
    public static boolean isConstantNumber(String content, Map<String, DynamicObject> eleCode2InfoMap) {
        // An element code always wins, so a term "100" that is also an element code counts as a
        // reference, not a constant.
        if (eleCode2InfoMap != null && eleCode2InfoMap.containsKey(content)) {
            return false;
        }
        try {
            // Any BigDecimal literal counts, including "-2.5" and "1E3".
            new BigDecimal(content);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
