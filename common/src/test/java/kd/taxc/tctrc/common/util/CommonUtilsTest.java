/*
 * Tests DateUtils period bounds, date shifts, formats and null handling, then EmptyCheckUtils,
 * StringUtil and BigDecimalUtil rounding and division. No state is shared between tests. D,
 * 2023-08-17, falls in the third quarter and the second half-year.
 */
package kd.taxc.tctrc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class CommonUtilsTest {

    private static final Date D = DateUtils.stringToDate("2023-08-17");

    /**
     * Despite its name, this formats with the time of day, so the checks also fix midnight versus
     * 23:59:59.
     */
    private static String day(Date date) {
        return DateUtils.formatHMS(date);
    }

    @Test
    public void periodBoundsAreWholeDays() {
        // Month bounds are at midnight. Only getLastDateTimeOfMonth moves to the last second of
        // the day.
        assertEquals("2023-08-01 00:00:00", day(DateUtils.getFirstDateOfMonth(D)));
        assertEquals("2023-08-31 00:00:00", day(DateUtils.getLastDateOfMonth(D)));
        assertEquals("2023-08-31 23:59:59", day(DateUtils.getLastDateTimeOfMonth(D)));
        assertEquals("2023-08-31", DateUtils.getLastDateOfMonthStr(D, "yyyy-MM-dd"));
        // The last day of February 2024 is the 29th, because 2024 is a leap year.
        assertEquals("2024-02-29", DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate("2024-02-03"))));
        assertEquals("2023-07-01", DateUtils.format(DateUtils.getFirstDateOfSeason(D)));
        assertEquals("2023-09-30", DateUtils.format(DateUtils.getLastDateOfSeason(D)));
        assertEquals("2023-07-01", DateUtils.format(DateUtils.getFirstDateOfHalfYear(D)));
        assertEquals("2023-12-31", DateUtils.format(DateUtils.getLastDateOfHalfYear(D)));
        // June 30 is the last day of the first half-year, so both half-year bounds stay in January
        // to June.
        assertEquals("2023-01-01", DateUtils.format(DateUtils.getFirstDateOfHalfYear(DateUtils.stringToDate("2023-06-30"))));
        assertEquals("2023-06-30", DateUtils.format(DateUtils.getLastDateOfHalfYear(DateUtils.stringToDate("2023-06-30"))));
        assertEquals("2023-01-01 00:00:00", day(DateUtils.getFirstDateOfYear(D)));
        assertEquals("2023-12-31 00:00:00", day(DateUtils.getLastDateOfYear(D)));
    }

    @Test
    public void dateShiftsAndFormats() {
        Date withTime = DateUtils.stringToDate("2023-08-17 10:20:30", "yyyy-MM-dd HH:mm:ss");
        // trunc drops the time part. getLastDateOfDay moves to 23:59:59 of the same day.
        assertEquals("2023-08-17 00:00:00", day(DateUtils.trunc(withTime)));
        assertEquals("2023-08-17 23:59:59", day(DateUtils.getLastDateOfDay(withTime)));
        assertEquals("2023-08-17", DateUtils.format(withTime));
        assertEquals("2023-08", DateUtils.formatMonth(withTime));
        // One year back with the Chinese pattern gives the year, month and day with Chinese unit
        // characters.
        assertEquals("2022年08月17日", DateUtils.format(DateUtils.addYear(D, -1), DateUtils.YYYYMMDD_CHINESE));
        // March 31 minus one month is clamped to February 28, because 2023 is not a leap year.
        assertEquals("2023-02-28", DateUtils.format(DateUtils.addMonth(DateUtils.stringToDate("2023-03-31"), -1)));
        assertEquals(2023, DateUtils.getYearOfDate(D));
        // Null input dates and an empty string give null instead of throwing.
        assertNull(DateUtils.getFirstDateOfMonth(null));
        assertNull(DateUtils.getLastDateOfMonth(null));
        assertNull(DateUtils.stringToDate(""));
        assertNull(DateUtils.format(null));
    }

    @Test
    public void emptyChecks() {
        // Empty covers null, zero-length strings and builders, empty collections and maps, and
        // zero-length arrays. A space and the number 0L are not empty.
        assertTrue(EmptyCheckUtils.isEmpty(null));
        assertTrue(EmptyCheckUtils.isEmpty(""));
        assertTrue(EmptyCheckUtils.isEmpty(new StringBuilder()));
        assertTrue(EmptyCheckUtils.isEmpty(new ArrayList<>()));
        assertTrue(EmptyCheckUtils.isEmpty(Collections.emptyMap()));
        assertTrue(EmptyCheckUtils.isEmpty(new String[0]));
        assertFalse(EmptyCheckUtils.isEmpty(" "));
        assertFalse(EmptyCheckUtils.isEmpty(0L));
        assertTrue(EmptyCheckUtils.isNotEmpty(new long[]{1L}));
        // isBlank treats whitespace as blank, while isEmpty only accepts a zero-length string.
        assertTrue(StringUtil.isBlank(" "));
        assertFalse(StringUtil.isEmpty(" "));
        assertTrue(StringUtil.equals(null, null));
        assertFalse(StringUtil.equals("a", null));
        assertTrue(StringUtil.equalsIgnoreCase("Declare", "DECLARE"));
    }

    @Test
    public void decimals() {
        // Both null and the text "null" become ZERO. Other text is trimmed before parsing.
        assertEquals(BigDecimal.ZERO, BigDecimalUtil.toBigDecimal(null));
        assertEquals(BigDecimal.ZERO, BigDecimalUtil.toBigDecimal("null"));
        assertEquals(new BigDecimal("1.5"), BigDecimalUtil.toBigDecimal(" 1.5 "));
        assertEquals(new BigDecimal("0.12"), BigDecimalUtil.setScale(new BigDecimal("0.12345"), 2));
        // 0.12345 at scale 4 gives 0.1235, so a trailing 5 rounds up; at scale 2 it gives 0.12.
        assertEquals(new BigDecimal("0.1235"), BigDecimalUtil.setScale("0.12345", 4));
        assertEquals(new BigDecimal("0.15"), BigDecimalUtil.divideObject(15, 100, 2));
        assertEquals(new BigDecimal("0.6667"), BigDecimalUtil.divideObject(2, 3, 4));
        // Dividing by zero gives zero at the requested scale (0.0000) instead of throwing.
        assertEquals(new BigDecimal("0.0000"), BigDecimalUtil.divideObject(2, 0, 4));
        assertEquals(new BigDecimal("0.3334"), BigDecimalUtil.subtractObject(BigDecimal.ONE, new BigDecimal("0.6666"), 4));
        // 0.05 × 100 = 5, returned at scale 2 as 5.00.
        assertEquals(new BigDecimal("5.00"), BigDecimalUtil.multiplyObject("0.05", new BigDecimal(100), 2));
        // A null operand counts as zero: 0 + 2 = 2.
        assertEquals(new BigDecimal("2"), BigDecimalUtil.addObject(null, 2));
    }
}
