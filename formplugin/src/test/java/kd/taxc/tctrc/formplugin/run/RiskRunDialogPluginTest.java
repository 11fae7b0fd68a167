/*
 * Tests the risk run dialog, which receives the number of plans and their comma-joined ids and
 * calculates them over a date range. The run helper clears messages, sets the start and end dates,
 * clicks the run button and returns only the messages that click raised. Two plans are calculated
 * at once and written as results with levels and scores. Fifty plans run in the background,
 * tracked by a run log whose bill number the dialog shows.
 */
package kd.taxc.tctrc.formplugin.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tctrc.formplugin.TestData;

public class RiskRunDialogPluginTest {

    private static FormView open(int count, String pks) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_risk_run_dialog");
        Map<String, Object> params = new HashMap<>();
        params.put("count", count);
        params.put("pks", pks);
        parameter.setCustomParams(params);
        return FormView.open(parameter, null);
    }

    private static String run(FormView view, String start, String end) {
        Host.drain();
        view.getModel().setValue("caldate_startdate", start);
        view.getModel().setValue("caldate_enddate", end);
        view.getControl("buttonap").click();
        return Host.drain().toString();
    }

    @Test
    public void twoPlansGiveLevelsAndScores() {
        TestData.load("engine-data.json");
        FormView view = open(2, "7001,7002");
        // A start after the end is refused before anything is calculated.
        assertTrue(run(view, "2024-03-01", "2024-01-31").contains("计算期间开始时间必须≤结束时间。"));
        // Two plans over January and February 2024 give 2 × 2 = 4 risk calculations.
        assertTrue(run(view, "2024-01-01", "2024-02-29").contains("本次计算4项风险"));
        List<String> results = Store.get().rows("tctrc_risk_run_result").stream()
                .map(r -> r.getString("risk.number") + " " + r.getString("datestring") + " " + r.getString("result") + " "
                        + r.getString("rlevel.name") + " " + r.getBigDecimal("riskscore").intValue())
                .collect(Collectors.toList());
        // There is one result per risk per month, with the month as yyyy-MM. R001's result is a
        // decimal and R002's a boolean, each with its level and whole-number score.
        assertEquals("[R001 2024-01 0.0050 高风险 10, R001 2024-02 0.0200 中风险 5, R002 2024-01 true 中风险 6, "
                + "R002 2024-02 false 无风险 0]", results.toString());
        // The first record flagged isrisk carries two entry rows.
        assertEquals(2, Store.get().rows("tctrc_result_records").stream().filter(r -> r.getBoolean("isrisk")).findFirst()
                .get().getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void fiftyPlansRunInTheBackgroundWithARunLog() throws InterruptedException {
        TestData.load("engine-data.json");
        // Fifty copies of plan 7001 take the background path instead of the direct one.
        FormView view = open(50, String.join(",", Collections.nCopies(50, "7001")));
        assertTrue(run(view, "2024-01-01", "2024-01-31").contains("风险正在运行中"));
        DynamicObject log = Store.get().rows("tctrc_risk_run_log").get(0);
        // The log row is fetched again on each pass until its status becomes "1", for at most 100
        // × 50 ms.
        for (int i = 0; i < 100 && !"1".equals(log.getString("status")); i++) {
            Thread.sleep(50);
            log = Store.get().rows("tctrc_risk_run_log").get(0);
        }
        assertEquals(view.getModel().getValue("riskrunlogbillno"), log.getString("billno"));
        assertEquals(50, log.getInt("finishcount"));
        // Fifty runs of the same plan for one month count fifty finished but leave a single result
        // row.
        assertEquals(1, Store.get().rows("tctrc_risk_run_result").size());
    }
}
