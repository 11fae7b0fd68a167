/*
 * Maps years to the three comparison columns and writes each column's period header, both counting
 * back from the year of the period start.
 */
package kd.taxc.tctrc.common.checkup;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.EntryGrid;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * 财税状况（利润表、资产负债表）三年对比：第1列为前两年，第3列为当年
 */
public class FinTaxSituationUtil {

    private static final int YEARS = 3;

    /**
     * 年份与所在列：所属期间起所在年为第3列，前一年第2列，前两年第1列
     */
    public static Map<Integer, Integer> getYearAndColRelation(Date startDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int year = calendar.get(Calendar.YEAR);
        Map<Integer, Integer> map = new HashMap<>(YEARS);
        // For a start date in 2023 the map is {2021=1, 2022=2, 2023=3}.
        for (int col = 1; col <= YEARS; col++) {
            map.put(year - YEARS + col, col);
        }
        return map;
    }

    /**
     * 各列表头为其期间，如“2021年01月~2021年12月”，列标识为前缀加列号
     */
    public static void setPeriodColText(EntryGrid entryGrid, String colPrefix, Date startDate, Date endDate) {
        for (int col = 1; col <= YEARS; col++) {
            // offset is -2, -1 and 0 for columns 1 to 3, so start 2023-01 and end 2023-12 give
            // column 1 the header 2021年01月~2021年12月.
            int offset = col - YEARS;
            String text = DateUtils.format(DateUtils.addYear(startDate, offset), HealthUtil.getYyyymmChinese()) + "~"
                    + DateUtils.format(DateUtils.addYear(endDate, offset), HealthUtil.getYyyymmChinese());
            // Column keys are colPrefix followed by the column number, so the grid must have
            // columns named that way.
            entryGrid.setColumnProperty(colPrefix + col, "header", new LocaleString(text));
        }
    }
}
