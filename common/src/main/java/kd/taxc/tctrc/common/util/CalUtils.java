/*
 * Splits a date range into whole calendar periods of one length, aligned to month, quarter,
 * half-year or year boundaries.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.tctrc.common.element.TimeDeviatedEnum;

/**
 * 计算期间工具
 */
public class CalUtils {

    /**
     * 按时间类型把 start..end 拆成整期间：从 start 所在期间起，到 end 所在期间止，每期一个 map（键 startdate、enddate）。
     * 未知类型按月拆分；如季度 2024-02-01..2024-07-31 得到第一、二、三季度。
     */
    public static List<Map<String, Date>> getCalDate(String calType, Date start, Date end) {
        List<Map<String, Date>> list = new ArrayList<>();
        if (start == null || end == null) {
            // A missing bound yields an empty list, so callers calculate nothing.
            return list;
        }
        TimeDeviatedEnum type = TimeDeviatedEnum.getEnumByDeviatedType(calType);
        // An unknown type counts as one month per period.
        int months = type == null ? 1 : type.getMonths();
        Date periodStart = firstDateOfPeriod(start, months);
        // The loop runs while a period starts on or before end, so the period containing end is
        // included in full.
        while (periodStart.compareTo(end) <= 0) {
            Date next = DateUtils.addMonth(periodStart, months);
            Map<String, Date> period = new HashMap<>(2);
            period.put("startdate", periodStart);
            // The period ends on the last day of the month before the next start. For example, a
            // quarter from April 1 has its next start on July 1, so it ends June 30.
            period.put("enddate", DateUtils.getLastDateOfMonth(DateUtils.addMonth(next, -1)));
            list.add(period);
            periodStart = next;
        }
        return list;
    }

    private static Date firstDateOfPeriod(Date date, int months) {
        // Any month count other than 3, 6 or 12 aligns to the start of the month.
        if (months == 3) {
            return DateUtils.getFirstDateOfSeason(date);
        } else if (months == 6) {
            return DateUtils.getFirstDateOfHalfYear(date);
        } else if (months == 12) {
            return DateUtils.getFirstDateOfYear(date);
        }
        return DateUtils.getFirstDateOfMonth(date);
    }
}
