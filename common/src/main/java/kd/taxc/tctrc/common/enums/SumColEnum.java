/*
 * Maps the totalbase choice to the field that forms report cards and the field that groups rows
 * within a card. The two constants swap risk and runorg between those roles.
 */
package kd.taxc.tctrc.common.enums;

import java.util.Collections;
import java.util.List;

/**
 * 风险频率统计的汇总依据（"totalbase"）：卡片按分组字段汇总，卡片下的行按列分组字段汇总
 */
public enum SumColEnum {
    /** 按风险：卡片为风险，行为运行组织 */
    RISK("1", "risk", "runorg"),
    /** 按组织：卡片为运行组织，行为风险 */
    OGR("2", "runorg", "risk");

    private final String code;
    private final String groupField;
    private final String colGroupField;

    SumColEnum(String code, String groupField, String colGroupField) {
        this.code = code;
        this.groupField = groupField;
        this.colGroupField = colGroupField;
    }

    public String getGroupField() {
        return groupField;
    }

    public String getColGroupField() {
        return colGroupField;
    }

    /**
     * 报表中不显示的列。结果集的每一行总是填满全部列，所以两种汇总依据都不去掉列
     */
    public List<String> getRemoveColList() {
        // Returns the shared immutable empty list, so callers must not add to it. Passed to the
        // column builder, it keeps every column.
        return Collections.emptyList();
    }

    /**
     * 按编码查找，未知编码返回null
     */
    public static SumColEnum getEnumByCode(String code) {
        for (SumColEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
