/*
 * Period kinds used both as the risk calculation type and as the element time deviation type. Each
 * kind carries a code, a month length, a dropdown size and a localized name. The static helpers
 * look up a kind by its code, then turn a direction, a count and a code into a month offset, a
 * readable description or a shifted yyyy-MM-dd date. An unknown code never throws: the lookup
 * gives null, the name gives an empty string, and the month offset falls back to one month per
 * unit.
 */
package kd.taxc.tctrc.common.element;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tctrc.common.enums.MultiLangEnumBridge;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * 时间类型：风险的计算类型（caltype）与元素的时间偏离类型（timedeviationtype）共用。
 * 编码按期间长短排序：月 < 季度 < 半年 < 年。
 */
public enum TimeDeviatedEnum {
    /** 月 */
    TIME_DEVIATION_MONTH("1", 1, 12, new MultiLangEnumBridge("月", "TimeDeviatedEnum_0", "taxc-tctrc-common")),
    /** 季度 */
    TIME_DEVIATION_SEASON("2", 3, 4, new MultiLangEnumBridge("季度", "TimeDeviatedEnum_1", "taxc-tctrc-common")),
    /** 半年 */
    TIME_DEVIATION_HALF_YEAR("3", 6, 2, new MultiLangEnumBridge("半年", "TimeDeviatedEnum_2", "taxc-tctrc-common")),
    /** 年 */
    TIME_DEVIATION_YEAR("4", 12, 2, new MultiLangEnumBridge("年", "TimeDeviatedEnum_3", "taxc-tctrc-common"));

    /** 向前（更早的期间）偏离 */
    public static final String DIRECTION_BEFORE = "-";

    /**
     * This code is the value stored in caltype and timedeviationtype, and lookup compares it with
     * equals, so the match is exact.
     */
    private final String deviatedType;
    private final int months;
    private final Integer comboValCount;
    private final MultiLangEnumBridge msg;

    TimeDeviatedEnum(String deviatedType, int months, Integer comboValCount, MultiLangEnumBridge msg) {
        this.deviatedType = deviatedType;
        this.months = months;
        this.comboValCount = comboValCount;
        this.msg = msg;
    }

    public String getDeviatedType() {
        return deviatedType;
    }

    /** 一个期间的月数 */
    public int getMonths() {
        return months;
    }

    /** 偏离数量下拉的项数（0 到 项数-1） */
    public Integer getComboValCount() {
        return comboValCount;
    }

    /**
     * 按编码查找，未知编码返回null
     */
    public static TimeDeviatedEnum getEnumByDeviatedType(String deviatedType) {
        for (TimeDeviatedEnum item : values()) {
            // Because equals is called on the constant's own code, a null argument matches nothing
            // and the method returns null.
            if (item.deviatedType.equals(deviatedType)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 期间名称，如“季度”；未知编码返回空串
     */
    public static String getMsgByDeviatedType(String deviatedType) {
        TimeDeviatedEnum item = getEnumByDeviatedType(deviatedType);
        return item == null ? "" : item.msg.loadKDString();
    }

    /**
     * 偏离的月数，向前为负：如向前偏离2个季度为-6
     */
    public static Integer getDeviatedMonth(String direction, int count, String deviatedType) {
        TimeDeviatedEnum item = getEnumByDeviatedType(deviatedType);
        // With an unknown code each unit counts as one month, so direction "+", count 3 and code
        // "9" give 3.
        int months = count * (item == null ? 1 : item.months);
        return DIRECTION_BEFORE.equals(direction) ? -months : months;
    }

    /**
     * 偏离说明，如“向前偏移2个季度”；数量为0时为“不偏移”
     */
    public static String getDeviatedDesc(String direction, int count, String deviatedType) {
        if (count == 0) {
            return ResManager.loadKDString("不偏移", "TimeDeviatedEnum_4", "taxc-tctrc-common", new Object[0]);
        }
        String format = DIRECTION_BEFORE.equals(direction)
                ? ResManager.loadKDString("向前偏移%1$s个%2$s", "TimeDeviatedEnum_5", "taxc-tctrc-common", new Object[0])
                : ResManager.loadKDString("向后偏移%1$s个%2$s", "TimeDeviatedEnum_6", "taxc-tctrc-common", new Object[0]);
        // The count fills %1$s and the period name fills %2$s; with an unknown code the name slot
        // is filled with an empty string.
        return String.format(format, count, getMsgByDeviatedType(deviatedType));
    }

    /**
     * 日期（yyyy-MM-dd）按方向移动若干个月，“-”向前，其他向后；返回 yyyy-MM-dd
     */
    public static String getDeviatedDateByMonth(String date, int months, String direction) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.stringToDate(date));
        // Any direction other than "-" moves forward. Calendar.add clamps to the last valid day of
        // the month, so 2024-03-31 moved back 1 month gives 2024-02-29.
        c.add(Calendar.MONTH, DIRECTION_BEFORE.equals(direction) ? -months : months);
        Date deviated = c.getTime();
        return DateUtils.format(deviated);
    }
}
