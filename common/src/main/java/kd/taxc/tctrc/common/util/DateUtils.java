/*
 * Formats and parses dates, and computes the first and last day of the month, quarter, half year
 * or year that contains a date. The four first/last pairs share two helpers. firstDay truncates
 * the time and rounds the zero-based month down to a multiple of the period length. lastDay starts
 * from that first day, adds one period and steps back one day. Each call builds its own Calendar
 * or SimpleDateFormat in the JVM default time zone, so no formatter or calendar is shared between
 * calls.
 */
package kd.taxc.tctrc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：格式化、解析，以及月、季、半年、年的起止日期。
 * 起止日期都取当天零点（getLastDateTimeOfMonth 与 getLastDateOfDay 取当天 23:59:59）；传入 null 时返回 null。
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static final String YYYY_MM = "yyyy-MM";

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    /**
     * 按 yyyy-MM-dd 格式化
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between callers.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按 yyyy-MM 格式化
     */
    public static String formatMonth(Date date) {
        return format(date, YYYY_MM);
    }

    /**
     * 按 yyyy-MM-dd HH:mm:ss 格式化
     */
    public static String formatHMS(Date date) {
        return format(date, YYYY_MM_DD_HH_MM_SS);
    }

    /**
     * 按 yyyy-MM-dd 解析（其后的时间部分忽略），空串返回 null
     */
    public static Date stringToDate(String date) {
        return stringToDate(date, YYYY_MM_DD);
    }

    public static Date stringToDate(String date, String pattern) {
        // Null, empty and whitespace-only input all return null, not an exception.
        if (date == null || date.trim().isEmpty()) {
            return null;
        }
        try {
            // SimpleDateFormat.parse(String) may stop before the end of the text, which is why
            // "2024-03-05 10:00" parses as 5 March with the time part ignored.
            return new SimpleDateFormat(pattern).parse(date.trim());
        } catch (ParseException e) {
            // A parse failure becomes an unchecked exception that carries the text and the
            // pattern, so callers do not need to catch ParseException.
            throw new IllegalArgumentException("Unparseable date: " + date + " (" + pattern + ")", e);
        }
    }

    /**
     * 去掉时分秒
     */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 当天 23:59:59
     */
    public static Date getLastDateOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        // Truncating first clears the milliseconds, so the result ends at exactly 23:59:59.000.
        c.setTime(trunc(date));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static int getYearOfDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstDay(date, 1);
    }

    /**
     * 当月最后一天零点
     */
    public static Date getLastDateOfMonth(Date date) {
        return lastDay(date, 1);
    }

    /**
     * 当月最后一天 23:59:59
     */
    public static Date getLastDateTimeOfMonth(Date date) {
        return getLastDateOfDay(getLastDateOfMonth(date));
    }

    public static String getLastDateOfMonthStr(Date date, String pattern) {
        return format(getLastDateOfMonth(date), pattern);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstDay(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastDay(date, 3);
    }

    /**
     * 上半年 1-6 月，下半年 7-12 月
     */
    public static Date getFirstDateOfHalfYear(Date date) {
        return firstDay(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return lastDay(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstDay(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return lastDay(date, 12);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /**
     * 所在期间（months 个月一段，从 1 月起分）的第一天零点
     */
    private static Date firstDay(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(trunc(date));
        // The day is set to 1 before the month is changed, so a date such as the 31st cannot roll
        // the result into a later month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        // MONTH is zero-based. For August (7) and a quarter (3), 7 / 3 * 3 = 6 gives 1 July. A
        // half year gives 7 / 6 * 6 = 6, also July. A year gives 0, which is January.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
        return c.getTime();
    }

    /**
     * 所在期间的最后一天零点
     */
    private static Date lastDay(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(firstDay(date, months));
        // Adding whole months to a 1st always lands on the 1st of the next period. For February
        // 2024, 1 Feb + 1 month = 1 Mar, and minus one day gives 29 Feb.
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }
}
