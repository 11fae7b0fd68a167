/*
 * Turns a space-separated expression into readable text. Each token that equals an element number
 * is replaced by that element's name, and operators and constants pass through unchanged.
 */
package kd.taxc.tctrc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * 数值风险表达式
 */
public class RiskNumberHelper {

    /**
     * 表达式（以空格分隔）中的要素编码转换为要素名称，其余内容（运算符、常数）原样保留
     *
     * @param json    表达式
     * @param riskId  风险定义id，与之id相同的要素行不参与转换
     * @param tdmobj  要素（tdm_element_group 的 id、number、name）
     */
    public static String transformNumberToName(String json, Long riskId, DynamicObjectCollection tdmobj) {
        if (StringUtil.isEmpty(json)) {
            return "";
        }
        StringBuilder nameStrBuilder = new StringBuilder();
        for (String content : json.split(" ")) {
            String name = content;
            for (DynamicObject element : tdmobj) {
                // Tokens are trimmed before comparing, the first matching element wins, and the
                // element whose id equals riskId is skipped. For example, "A01 + 2", where A01 is
                // named 收入, gives "收入 + 2 ".
                if ((riskId == null || riskId != element.getLong("id")) && content.trim().equals(element.getString("number"))) {
                    name = element.getString("name");
                    break;
                }
            }
            // Every token, including empty ones produced by double spaces, is followed by one
            // space. A non-empty input therefore always ends with a trailing space.
            nameStrBuilder.append(name).append(' ');
        }
        return nameStrBuilder.toString();
    }
}
