/*
 * Checks that an expression can be calculated: each enabled element code is replaced by 1 and the
 * text is evaluated, so a malformed expression throws.
 */
package kd.taxc.tctrc.common.task.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.element.ElementSqlService;

/**
 * 风险表达式校验
 */
public class TdmEleCheckPlanHelper {

    /**
     * 校验表达式能否计算：元素编码按 1 代入后计算，表达式有误时抛出异常
     */
    public static void checkFormula(String json) {
        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();
        StringBuilder expression = new StringBuilder();
        for (String content : json.split(" ")) {
            // Tokens are matched exactly without trimming. For example, "A01 / A02" becomes "1 / 1
            // ", so element values never make a divisor zero.
            expression.append(eleCode2InfoMap.containsKey(content) ? "1" : content).append(' ');
        }
        CalculateService.calculate(expression.toString());
    }
}
