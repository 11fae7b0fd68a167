/*
 * Tests RiskScoreSchemeValidatorUtils. saveValid appends every error message to the given builder,
 * so an empty builder means the scheme passed. The tests cover overlapping score ranges, a
 * negative score interval, and the scores that getScoresByLevelId lists for a row.
 */
package kd.taxc.tctrc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class RiskScoreSchemeValidatorUtilsTest {

    /**
     * Builds a scheme valid for 2023 with interval 0.5 and maximum score 10. Each "start-end"
     * string becomes one row with risk level 1, 2 and so on, and its default score is the start.
     * The bounds are split on "-", so they cannot be negative.
     */
    private static DynamicObject scheme(String... ranges) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_score_scheme");
        scheme.set("effectdate", DateUtils.stringToDate("2023-01-01"));
        scheme.set("invaliddate", DateUtils.stringToDate("2023-12-31"));
        scheme.set("scoreinterval", new BigDecimal("0.5"));
        scheme.set("maxscore", new BigDecimal("10"));
        long level = 1;
        for (String range : ranges) {
            String[] bounds = range.split("-");
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("risklevel", level++);
            row.set("scorestart", new BigDecimal(bounds[0]));
            row.set("scoreend", new BigDecimal(bounds[1]));
            row.set("defaultscore", new BigDecimal(bounds[0]));
        }
        return scheme;
    }

    @Test
    public void overlappingRangesAreRefusedAndAValidSchemePasses() {
        Store.get().clear();
        StringBuilder errors = new StringBuilder();
        // "1-5" and "5-9" both contain the score 5, so saveValid rejects them; the message ends
        // with a tab and a newline.
        RiskScoreSchemeValidatorUtils.saveValid(scheme("1-5", "5-9"), errors);
        assertEquals("单据体之间得分起止不能存在交叉重叠，请重新维护。\t\n", errors.toString());

        errors = new StringBuilder();
        // "1-4" and "5-9" share no score, so no error is appended.
        RiskScoreSchemeValidatorUtils.saveValid(scheme("1-4", "5-9"), errors);
        assertTrue(errors.toString(), errors.length() == 0);
    }

    /** A negative interval is checked without a hang; a zero one gives the picker the default score alone. */
    @Test(timeout = 10000)
    public void aNegativeOrZeroIntervalStepsNoScores() {
        Store.get().clear();
        DynamicObject scheme = scheme("1-4");
        // The timeout fails the test if stepping through the range with a negative interval never
        // ends.
        scheme.set("scoreinterval", new BigDecimal("-0.5"));
        StringBuilder errors = new StringBuilder();
        RiskScoreSchemeValidatorUtils.saveValid(scheme, errors);
        assertTrue(errors.toString(), errors.length() == 0);
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").get(0);
        // With a ZERO interval, the list holds the row's default score only.
        assertEquals("[1.0]", RiskScoreSchemeValidatorUtils.getScoresByLevelId(row, BigDecimal.ZERO).toString());
    }
}
