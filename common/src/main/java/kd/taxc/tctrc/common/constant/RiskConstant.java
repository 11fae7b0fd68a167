/*
 * Supplies two fixed colour palettes for risk charts, each an unmodifiable list of ten hex colours
 * returned as the same shared instance.
 */
package kd.taxc.tctrc.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 风险分析图表常量
 */
public class RiskConstant {

    /** 饼图配色 */
    private static final List<String> COLORS = Collections.unmodifiableList(Arrays.asList(
            "#5582F3", "#73DCDD", "#FFC53D", "#F57582", "#9F69E2", "#73D13D", "#40A9FF", "#FFA940", "#F273B5", "#8F8F8F"));

    /** 健康检测饼图配色（没有固定颜色的项使用） */
    private static final List<String> CHECKUP_COLORS = Collections.unmodifiableList(Arrays.asList(
            "#568DFF", "#2EC6C8", "#9EB8FF", "#7DBFFF", "#5CC0DA", "#6DDBDC", "#6682F5", "#45DAD1", "#9F69E2", "#F273B5"));

    /**
     * Callers get the shared list; any attempt to modify it throws UnsupportedOperationException.
     */
    public static List<String> getColors() {
        return COLORS;
    }

    public static List<String> getCheckupColors() {
        return CHECKUP_COLORS;
    }
}
