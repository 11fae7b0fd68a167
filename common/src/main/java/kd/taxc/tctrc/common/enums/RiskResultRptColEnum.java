/*
 * Declares the frequency report's columns. Declaration order fixes both the column order and the
 * order of values in each data row, so adding or moving a constant shifts every later value.
 */
package kd.taxc.tctrc.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.taxc.tctrc.common.entity.risk.RowMetaMsgInfo;

/**
 * 风险频率统计报表结果集的列，顺序即数据行中值的顺序
 */
public enum RiskResultRptColEnum {
    /** 是否置顶 */
    ISTOP("istop"),
    /** 卡片pkid */
    CARDPKID("cardpkid"),
    /** 行pkid */
    ROWPKID("rowpkid"),
    NUMBER("number"),
    TITLE("title"),
    /** 风险类型 */
    TYPE("type"),
    RISKTOTAL("risktotal"),
    RISKLEVEL0("risklevel0"),
    RISKLEVEL1("risklevel1"),
    RISKLEVEL2("risklevel2"),
    RISKLEVEL3("risklevel3"),
    RISKLEVEL4("risklevel4"),
    RISKLEVEL5("risklevel5"),
    RISKLEVEL6("risklevel6"),
    RISKLEVEL7("risklevel7"),
    RISKLEVEL8("risklevel8"),
    RISKLEVEL9("risklevel9"),
    HIGHRISKTOTAL("highrisktotal"),
    MIDRISKTOTAL("midrisktotal"),
    LOWRISKTOTAL("lowrisktotal"),
    TAXTYPE("taxtype"),
    LABEL("label"),
    RISKDESC("riskdesc");

    private final String field;

    RiskResultRptColEnum(String field) {
        this.field = field;
    }

    /**
     * 结果集列信息（均为文本），去掉给定的列
     */
    public static List<RowMetaMsgInfo> getDynamicCol(List<String> removeColList) {
        // All 23 columns are typed as text whatever they hold, and removeColList must not be null.
        // For example, removing ["istop"] returns the other 22 in declaration order, and an empty
        // list returns all 23.
        List<RowMetaMsgInfo> cols = new ArrayList<>(values().length);
        for (RiskResultRptColEnum item : values()) {
            if (!removeColList.contains(item.field)) {
                cols.add(new RowMetaMsgInfo(item.field, DataType.StringType));
            }
        }
        return cols;
    }
}
