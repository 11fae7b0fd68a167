/*
 * Builds a reverse reference map over enabled elements, then walks it upward to find which
 * top-level combined elements are affected by changes to bottom elements. createEleTree reads each
 * combined element's formula from its json_tag and records, for every element code the formula
 * mentions, the combined element that mentions it. findNestTopEleCodesByBottoms takes that map and
 * does a breadth-first walk from the given codes to the codes that nothing else references.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.tctrc.common.element.ElementSqlService;

/**
 * 元素引用树：组合元素的公式引用其他元素，底层元素的值变化后，引用它的组合元素都要重算。
 */
public class EleTreeUtil {

    /**
     * 启用元素的引用树：元素编码 -> 直接引用它的组合元素编码
     */
    public static Map<String, Set<String>> createEleTree() {
        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        Map<String, Set<String>> parents = new HashMap<>(eleCode2InfoMap.size());
        for (DynamicObject element : eleCode2InfoMap.values()) {
            // Bottom elements, and elements with an empty json_tag, have no formula and so add no
            // edges.
            if ("true".equals(element.getString("bottom")) || StringUtil.isEmpty(element.getString("json_tag"))) {
                continue;
            }
            Map<?, ?> jsonTag = SerializationUtils.fromJsonString(element.getString("json_tag"), Map.class);
            Object formula = jsonTag == null ? null : jsonTag.get("formula");
            if (formula == null) {
                continue;
            }
            // The formula is split on single spaces. Only tokens that exactly match an enabled
            // element code become edges, so operators, constants and unknown codes are dropped.
            for (String content : String.valueOf(formula).split(" ")) {
                if (eleCode2InfoMap.containsKey(content)) {
                    // LinkedHashSet removes duplicate referrers and keeps them in formula order.
                    parents.computeIfAbsent(content, k -> new LinkedHashSet<>()).add(element.getString("number"));
                }
            }
        }
        return parents;
    }

    /**
     * 由底层元素向上找到最顶层的组合元素（没有被其他元素引用的元素）；没有被引用的底层元素自己就是顶层
     */
    public static List<String> findNestTopEleCodesByBottoms(Map<String, Set<String>> eleTree, List<String> bottomCodes) {
        Set<String> tops = new LinkedHashSet<>();
        Set<String> seen = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>(bottomCodes);
        while (!queue.isEmpty()) {
            String code = queue.poll();
            // The seen set visits each code once, so shared parents are not expanded twice and a
            // reference cycle cannot loop forever. For example, A is used by B and B by C:
            // starting from [A], the walk queues B, then C, and C has no parents, so the result is
            // [C].
            if (!seen.add(code)) {
                continue;
            }
            Set<String> parents = eleTree.get(code);
            if (parents == null || parents.isEmpty()) {
                tops.add(code);
            } else {
                queue.addAll(parents);
            }
        }
        return new ArrayList<>(tops);
    }
}
