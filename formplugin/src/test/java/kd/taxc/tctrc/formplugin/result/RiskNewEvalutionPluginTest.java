/*
 * Tests the newer evaluation card opened for result 50 with number 1. A vectorap11 pick submits
 * without advice, and a vectorap12 pick requires advice. The saved row records the evaluation and
 * a process state that says whether it enters follow-up. Two views opened by one user show that
 * once a row is stored, a submit from the other view is refused. Resubmitting from the view that
 * saved updates its row instead.
 */
package kd.taxc.tctrc.formplugin.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tctrc.formplugin.TestData;

public class RiskNewEvalutionPluginTest {

    /** Unsatisfied needs advice; with it the evaluation saves; the same user's second one is refused. */
    @Test
    public void savesOneEvaluationPerUser() {
        TestData.load("result/result.json");
        RequestContext.get().setUserId(1L);
        FormView first = open();
        FormView second = open();
        // A vectorap12 pick with no advice is refused. With advice, the row saves with evaluation
        // 1, process state 1 and risk R001.
        second.getControl("vectorap12").click();
        second.getControl("btnsubmit").click();
        assertTrue(Host.drain().toString().contains("请维护意见反馈内容。"));
        second.getModel().setValue("adviceinput", "与实际不符");
        second.getControl("btnsubmit").click();
        DynamicObject saved = Store.get().rows("tctrc_risk_evaluation_new").get(0);
        assertEquals("1", saved.getString("evaluation"));
        assertEquals("1", saved.getString("processstate"));
        assertEquals("R001", saved.getString("riskcode.number"));

        // The first view, opened before the save, is refused, and the table still holds one row.
        first.getControl("vectorap11").click();
        first.getControl("btnsubmit").click();
        assertTrue(Host.drain().toString().contains("当前用户已提交一条风险评价，无需重复提交。"));
        assertEquals(1, Store.get().rows("tctrc_risk_evaluation_new").size());
    }

    private static FormView open() {
        // Each call opens a separate view with the same custom parameters, so two views can be
        // open side by side.
        return Results.open("tctrc_risk_evaluation_new", "resultid", 50L, "number", 1L, "orgid", "100001",
                "riskname", "税负率偏低", "datasource", "0");
    }

    /** Satisfied without advice needs no follow-up; changed to unsatisfied with advice in the same card, it does. */
    @Test
    public void resubmittedFeedbackEntersTheProcess() {
        TestData.load("result/result.json");
        RequestContext.get().setUserId(1L);
        FormView view = open();
        // A vectorap11 pick without advice saves process state 0. Switching to vectorap12 with
        // advice in the same view changes row 0 to evaluation 1 and process state 1.
        view.getControl("vectorap11").click();
        view.getControl("btnsubmit").click();
        assertEquals("0", Store.get().rows("tctrc_risk_evaluation_new").get(0).getString("processstate"));
        view.getControl("vectorap12").click();
        view.getModel().setValue("adviceinput", "与实际不符");
        view.getControl("btnsubmit").click();
        DynamicObject saved = Store.get().rows("tctrc_risk_evaluation_new").get(0);
        assertEquals("1", saved.getString("evaluation"));
        assertEquals("1", saved.getString("processstate"));
    }
}
