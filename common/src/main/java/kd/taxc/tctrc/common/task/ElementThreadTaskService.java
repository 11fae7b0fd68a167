/*
 * Recalculates elements after business data of one table type changes. It collects the datasource
 * ids of that type, then keeps enabled bottom elements (optionally limited by draft purpose) whose
 * rules for the org read from one of those tables. It expands them through the element tree to
 * their top nesting elements and batch-calculates those for one org and one period. Everything
 * runs on the calling thread.
 */
package kd.taxc.tctrc.common.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.RiskElementSqlService;
import kd.taxc.tctrc.common.util.EleTreeUtil;
import kd.taxc.tctrc.common.util.ElementUtil;

/**
 * 元素自动更新：业务表（申报表、缴款、境外底稿）数据变化后，重算由该类表取数的元素及引用它们的组合元素
 */
public class ElementThreadTaskService {

    private static final Log logger = LogFactory.getLog(ElementThreadTaskService.class);

    /**
     * 重算一个组织一个期间内，取数表类型为 tableType 的底层元素及其上层元素，并保存元素结果（在调用者的线程中执行）
     *
     * @param originalStart 原始期初（同月累计用）
     * @param draftPurpose  底稿用途，为空时不限（只限定底层元素，上层元素按全部启用元素计算）
     */
    public static void executorElement(String org, String originalStart, String start, String end, String tableType,
            String draftPurpose) {
        // These are the ids of every custom datasource whose type equals tableType; a bottom
        // element is affected only if one of its rules reads from one of them.
        Set<String> tableIds = QueryServiceHelper.query("tctb_custom_datasource", "id",
                new QFilter[]{new QFilter("type", QCP.equals, tableType)})
                .stream().map(d -> d.getString("id")).collect(Collectors.toSet());
        // The full enabled map, not limited by draftPurpose, is what the calculation receives.
        // Upper elements are therefore resolved against all enabled elements.
        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        List<String> bottoms = new ArrayList<>();
        for (DynamicObject element : ElementSqlService.queryAllEnableEleInfoMap(draftPurpose).values()) {
            // bottom is compared as the string "true", so null or any other value excludes the
            // element.
            if (!"true".equals(element.getString("bottom"))) {
                continue;
            }
            // Rules are resolved for this org only, with the other arguments null. The break adds
            // an element at most once even if several of its rules hit the tables.
            for (Map<String, String> rule : ElementUtil.findNewRule(element.getString("json_tag"), org, null, null, null)) {
                if (tableIds.contains(rule.get("tableidd"))) {
                    bottoms.add(element.getString("number"));
                    break;
                }
            }
        }
        // When no bottom element reads from these tables, nothing is calculated.
        if (bottoms.isEmpty()) {
            logger.info("表类型" + tableType + "没有取数的元素");
            return;
        }
        // A fresh element tree is built on each call and used to find the topmost elements that
        // nest the affected bottoms.
        List<String> topCodes = EleTreeUtil.findNestTopEleCodesByBottoms(EleTreeUtil.createEleTree(), bottoms);
        Map<String, List<String>> orgsAndPeriods = new HashMap<>(1);
        // There is one org and one period, written as start and end joined by a comma, for example
        // "S,E".
        orgsAndPeriods.put(org, Collections.singletonList(start + "," + end));
        new RiskElementSqlService().batchCalElements(eleCode2InfoMap, orgsAndPeriods, topCodes);
    }
}
