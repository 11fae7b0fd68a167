/*
 * Tests the risk engine: formula evaluation and syntax checks, zero-denominator and empty-field
 * flags, value-range checks with open and infinite bounds, period splitting by calculation type,
 * and time deviation. Before each test, the in-memory store is cleared and loaded from the
 * /engine/engine.json resource, and the host is reset. Because of this, records changed by one
 * test through SaveServiceHelper do not affect the next test.
 */
package kd.taxc.tctrc.common.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.task.helper.TdmEleCheckPlanHelper;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;

public class RiskEngineTest {

    @Before
    public void load() {
        Store.get().clear();
        Host.reset();
        // The "\A" delimiter makes next() return the whole resource as one token, which is then
        // parsed as a single JSON object.
        try (Scanner in = new Scanner(getClass().getResourceAsStream("/engine/engine.json"), "UTF-8")) {
            Store.get().load(JSON.parseObject(in.useDelimiter("\\A").next()));
        }
    }

    private static Map<String, String> calRisk(String risk, String start, String end) {
        // Org "3001" and the map of all enabled elements are fixed for every case, and start is
        // passed in two adjacent argument positions. Only the risk and the period change between
        // calls.
        return RiskCalSerivce.calRisk("3001", ElementSqlService.queryAllEnableEleInfoMap(), "1", "100001", risk, start, start, end);
    }

    @Test
    public void formulasWithAbsAndParentheses() {
        // abs(2 - 5) * (1 + 2) = 3 * 3 = 9. compareTo is used so the scale of the result does not
        // matter.
        assertEquals(0, new BigDecimal("9").compareTo(CalculateService.calculate("abs( 2 - 5 ) * ( 1 + 2 )")));
        // A leading minus is read as negation: -10 / 4 = -2.5.
        assertEquals(0, new BigDecimal("-2.5").compareTo(CalculateService.calculate("- 10 / 4")));
        // A true comparison evaluates to ONE; here 1 + 1 is evaluated before >=, so 2 >= 2 holds.
        assertEquals(BigDecimal.ONE, CalculateService.calculate("2 >= 1 + 1"));
        // The unbalanced parenthesis must throw KDBizException. The valid formula is then checked
        // inside the catch block, and if it threw, the test would fail.
        try {
            TdmEleCheckPlanHelper.checkFormula("E_TAX / ( E_SALES");
            throw new AssertionError("a bad formula passes");
        } catch (KDBizException expected) {
            TdmEleCheckPlanHelper.checkFormula("abs( E_TAX - 1 ) / E_SALES");
        }
    }

    @Test
    public void zeroDenominatorAndEmptyFieldsAreFlagged() {
        assertTrue(RiskCalSerivce.isDenominatorZero("1 / ( 2 - 2 )"));
        assertFalse(RiskCalSerivce.isDenominatorZero("1 / 2"));
        // The March data leave a field of R001 empty; the result flags this and gives risk level
        // "4".
        Map<String, String> march = calRisk("R001", "2024-03-01", "2024-03-31");
        assertEquals("true", march.get("isEmptyField"));
        assertEquals("4", march.get("risklevel"));
        // Record 2 is February's return. Setting its sales to 0 and saving makes the February run
        // flag a zero denominator.
        DynamicObject february = BusinessDataServiceHelper.loadSingle(2L, "tdm_declare_zzs");
        february.set("sales", 0);
        SaveServiceHelper.save(new DynamicObject[]{february});
        assertEquals("true", calRisk("R001", "2024-02-01", "2024-02-29").get("isDenominatorZero"));
    }

    @Test
    public void rangeBoundsOpenClosedAndInfinite() {
        // Second range row of risk definition 1. In this row, 0.01 is inside the range and 0.03 is
        // outside.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(1L, "tctrc_risk_definition").getDynamicObjectCollection("entryentity").get(1);
        assertTrue(RiskCalSerivce.inRange(new BigDecimal("0.01"), row));
        assertFalse(RiskCalSerivce.inRange(new BigDecimal("0.03"), row));
        // With minborder set to "1", the same value 0.01 is refused.
        row.set("minborder", "1");
        assertFalse(RiskCalSerivce.inRange(new BigDecimal("0.01"), row));
        // A "-∞" range accepts a value far below any finite bound.
        row.set("range", "-∞");
        assertTrue(RiskCalSerivce.inRange(new BigDecimal("-99999999999"), row));
        // Infinity strings are mapped to int limits: "+∞" gives Integer.MAX_VALUE, "-∞" gives
        // Integer.MIN_VALUE as a string, and the text "null" gives null.
        assertEquals(BigDecimal.valueOf(Integer.MAX_VALUE), RiskCalSerivce.getRangeBigDecimal("+∞"));
        assertEquals(String.valueOf(Integer.MIN_VALUE), RiskCalSerivce.getRangeValueString("-∞"));
        assertEquals(null, RiskCalSerivce.getRangeBigDecimal("null"));
    }

    @Test
    public void periodsFollowTheCalculationType() {
        Date start = DateUtils.stringToDate("2024-02-01");
        Date end = DateUtils.stringToDate("2024-07-31");
        // Type "2" splits Feb to Jul into whole quarters Q1, Q2 and Q3, so the first period starts
        // before the given start and the last ends after the given end.
        List<Map<String, Date>> seasons = CalUtils.getCalDate("2", start, end);
        assertEquals(3, seasons.size());
        assertEquals("2024-01-01", DateUtils.format(seasons.get(0).get("startdate")));
        assertEquals("2024-09-30", DateUtils.format(seasons.get(2).get("enddate")));
        // Type "1" gives one period per month (Feb to Jul is 6), type "3" gives the two
        // half-years, and type "4" gives the whole year ending 2024-12-31.
        assertEquals(6, CalUtils.getCalDate("1", start, end).size());
        assertEquals(2, CalUtils.getCalDate("3", start, end).size());
        assertEquals("2024-12-31", DateUtils.format(CalUtils.getCalDate("4", start, end).get(0).get("enddate")));
    }

    @Test
    public void timeDeviationReadsAnEarlierPeriod() {
        // Going back one month from 2024-03-31 lands on 2024-02-29, the last day of February in a
        // leap year.
        assertEquals("2024-02-29", TimeDeviatedEnum.getDeviatedDateByMonth("2024-03-31", 1, "-"));
        // Type "2" counts quarters: two steps back is 2 × 3 = 6 months, and "-" makes it negative.
        assertEquals(Integer.valueOf(-6), TimeDeviatedEnum.getDeviatedMonth("-", 2, "2"));
        // E_SALES_PREV deviates one month: February's sales 50000 over January's 200000
        assertEquals("0.2500", calRisk("R003", "2024-02-01", "2024-02-29").get("result"));
    }

    @Test
    public void calRiskRecalculatesOnChangedValues() {
        // Changing January's tax to 3000 and saving must change the next result. The run gives
        // 0.0150 at four decimals, level "2" and score "5", and dates with a time part are
        // accepted.
        DynamicObject january = BusinessDataServiceHelper.loadSingle(1L, "tdm_declare_zzs");
        january.set("tax", 3000);
        SaveServiceHelper.save(new DynamicObject[]{january});
        Map<String, String> map = calRisk("R001", "2024-01-01 00:00:00", "2024-01-31 00:00:00");
        assertEquals("0.0150", map.get("result"));
        assertEquals("2", map.get("risklevel"));
        assertEquals("5", map.get("riskscore"));
    }
}
