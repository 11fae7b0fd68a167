/*
 * Drives the risk score analysis pages for 2024: the card with the top five orgs over two years,
 * its full details page, and the rank chart by org or by area. Each test reloads
 * analysis/analysis.json and opens the child page under a parent page that holds the dates and the
 * dimension. Where a test changes the store, it does so before opening the child, so the child
 * sees the change.
 */
package kd.taxc.tctrc.formplugin.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tctrc.formplugin.TestData;

/**
 * Twelve orgs; org k scores 0.6k for R001 (weight 60%) plus 2 for R002 (weight 40%) when k is
 * even, in 2024; org 12 scores 6 in 2023.
 */
public class RiskScoreAnalysisTest {

    /** The analysis page of 2024 by the given dimension. */
    private static FormView parent(String dimension) {
        TestData.load("analysis/analysis.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_analysis_parent");
        FormView parent = FormView.open(parameter, null);
        parent.getModel().setValue("startdate", "2024-01-01");
        parent.getModel().setValue("enddate", "2024-12-31");
        parent.getModel().setValue("dimension", dimension);
        return parent;
    }

    private static FormView child(FormView parent, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter, parent);
    }

    private static FormView rank(String dimension) {
        FormView view = child(parent(dimension), "tctrc_score_rank");
        // The rank chart is filled by this call on the opened page, with no extra parameters.
        RiskServiceFactory.getService("1").initChat(view, "1", new HashMap<>());
        return view;
    }

    @Test
    public void cardShowsTheTopFiveOfTwoYearsAndTheDetails() {
        FormView card = child(parent("1"), "tctrc_score_analysis");
        Chart chart = card.getControl("histogramchartap");
        // From the data, 组织12 scores 0.6×12+2 = 9.20 and 组织10 scores 8.00. 组织08 has 6.80, 组织11 has
        // 6.60 with no R002 result, and 组织06 has 5.60, listed highest first.
        assertEquals("[组织12, 组织10, 组织08, 组织11, 组织06]", chart.getState().get("x").toString());
        assertEquals("[9.20, 8.00, 6.80, 6.60, 5.60]", chart.getState().get("series 2024年").toString());
        // The 2023 series follows the 2024 x axis, so only the slot for 组织12 has a value.
        assertEquals("[6.00, 0, 0, 0, 0]", chart.getState().get("series 2023年").toString());
        assertEquals(Boolean.TRUE, card.getVisible("detailsflex"));

        // Clicking querydetails opens the details page as the host's current view.
        card.getControl("querydetails").click();
        FormView details = Host.current();
        // The details page opens with jump=1 and shows all twelve orgs instead of five.
        assertEquals("1", details.getFormShowParameter().getCustomParams().get("jump"));
        Chart all = details.getControl("histogramchartap");
        assertEquals(12, ((java.util.List<?>) all.getState().get("x")).size());
        assertEquals(Boolean.TRUE, details.getVisible("closeflex"));
    }

    /** A level-4 result of 2023 counts as in 2024; the two years' bars have their own colours. */
    @Test
    public void lastYearTakesTheSameLevelsAndItsOwnColour() throws Exception {
        FormView parent = parent("1");
        Store.get().load(JSON.parseObject("{\"tctrc_risk_run_result\":[{\"id\":3020,\"risk\":201,\"runorg\":110,"
                + "\"rlevel\":4,\"riskscore\":5,\"enddate\":\"2023-03-31\"}]}"));
        Chart chart = child(parent, "tctrc_score_analysis").getControl("histogramchartap");
        // The added 2023 result lands in the second slot, the one for 组织10, because the 2024
        // ranking still fixes the x axis.
        assertEquals("[6.00, 3.00, 0, 0, 0]", chart.getState().get("series 2023年").toString());
        // Series keeps its options behind a non-public getValues, so reflection is used to read
        // each series' itemStyle.normal.color.
        Method values = Series.class.getDeclaredMethod("getValues");
        values.setAccessible(true);
        Object[] colours = chart.getSeries().stream().map(s -> {
            try {
                return ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) values.invoke(s)).get("itemStyle")).get("normal")).get("color");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).toArray();
        assertNotEquals(colours[0], colours[1]);
    }

    @Test
    public void cardWithoutScoreSchemeShowsTheTip() {
        FormView parent = parent("1");
        Store.get().delete("tctrc_risk_score_scheme", 1L);
        FormView card = child(parent, "tctrc_score_analysis");
        assertTrue(Host.drain().toString().contains("暂无可用的得分方案，请维护。"));
        // With no effective scheme, the details area stays hidden.
        assertEquals(Boolean.FALSE, card.getVisible("detailsflex"));
    }

    @Test
    public void rankShowsTheTopTenWithOneSeriesPerLevel() {
        FormView view = rank("1");
        Chart chart = view.getControl("barchartap");
        // The ten highest are listed in ascending order. 组织01 (0.60) and 组织03 (1.80) drop out, and
        // 组织05 at 3.00 sits below 组织02 at 1.20+2 = 3.20.
        assertEquals("[组织05  3.00, 组织02  3.20, 组织07  4.20, 组织04  4.40, 组织09  5.40, 组织06  5.60, 组织11  6.60, "
                + "组织08  6.80, 组织10  8.00, 组织12  9.20]", chart.getState().get("y").toString());
        assertEquals("[1, 1, 1, 1, 1, 1, 1, 1, 1, 1]", chart.getState().get("series 高风险").toString());
        // Only the even orgs, which are the ones with the R002 result, have a 中风险 bar; the other
        // slots hold null.
        assertEquals("[null, 1, null, 1, null, 1, null, 1, 1, 1]", chart.getState().get("series 中风险").toString());
        assertEquals(10, chart.getSeries().size());
        assertEquals(Boolean.TRUE, view.getVisible("detailsflex"));
    }

    @Test
    public void areaScoreIsTheMeanOfItsOrgsCappedByTheMaxScore() {
        assertEquals("[上海  3.60, 北京  6.20]", ((Chart) rank("2").getControl("barchartap")).getState().get("y").toString());
        FormView parent = parent("1");
        // Scheme 1 now caps the score at 8.
        Store.get().load(JSON.parseObject("{\"tctrc_risk_score_scheme\":[{\"id\":1,\"enable\":\"1\",\"effectdate\":\"2020-01-01\","
                + "\"maxscore\":8}]}"));
        FormView view = child(parent, "tctrc_score_rank");
        RiskServiceFactory.getService("1").initChat(view, "1", new HashMap<>());
        String bars = ((Chart) view.getControl("barchartap")).getState().get("y").toString();
        // The 9.20 of 组织12 is cut to 8.00, while 组织10 already scores exactly 8.00.
        assertTrue(bars.contains("组织10  8.00") && bars.contains("组织12  8.00"));
    }
}
