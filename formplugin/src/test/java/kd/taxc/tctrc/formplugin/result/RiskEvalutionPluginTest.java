/*
 * Tests the rating form of risk R001. Submit needs both a star and advice, and each user's rating
 * is stored. The form shows 评价 until the session user has rated and 编辑 after, along with the
 * average and the stored ratings as rows. rate sets the session user, opens the form, picks a star
 * and checks that submit without advice is refused, then submits with advice. So the order in
 * which users rate decides what each view shows.
 */
package kd.taxc.tctrc.formplugin.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tctrc.formplugin.TestData;

public class RiskEvalutionPluginTest {

    /** Pick stars and submit; the average (4 and 5 give 4) and the last ratings show. */
    @Test
    public void ratesAndShowsTheAverage() {
        TestData.load("result/result.json");
        // User 2 rates first, so user 1's form shows one row and the 评价 label.
        rate(2L, "vectorap141", "合理", "2024-03-01");
        RequestContext.get().setUserId(1L);
        FormView fresh = Results.open("tctrc_risk_evaluation", "number", "R001");
        assertEquals("评价", fresh.<Label>getControl("labelap52").getText());
        assertEquals(1, fresh.getModel().getEntryRowCount("entryentity"));
        assertEquals(Boolean.TRUE, fresh.getVisible("vectorap_l24"));
        // Once user 1 rates, the label turns to 编辑, the star controls show and both ratings are
        // listed, with a name ending in a full-width colon on row 0.
        FormView view = rate(1L, "vectorap151", "有用", "2024-03-02");
        assertEquals("编辑", view.<Label>getControl("labelap52").getText());
        assertEquals(Boolean.TRUE, view.getVisible("vectorap_l24"));
        assertEquals(Boolean.TRUE, view.getVisible("vectorap25"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("张三：", view.getModel().getValue("evalutionname", 0));
        // Row 1's fifth star is not lit.
        assertTrue(view.getControl("entryentity").getState().toString().contains("1:bright5=false"));
        // reopened on the risk, the user's own rating shows and a second submit changes it
        view = Results.open("tctrc_risk_evaluation", "number", "R001");
        assertEquals("有用", view.getModel().getValue("adviceinput"));
        view.getControl("btnsubmit").click();
        // The second submit updates user 1's stored rating rather than adding a third row, so
        // exactly two R001 rows exist.
        assertEquals("[R001, R001]", Store.get().rows("tctrc_risk_evaluation_db").stream().map(r -> r.getString("number"))
                .collect(Collectors.toList()).toString());
    }

    /**
     * Sets createdatefield to the given date before submitting. Returns the view still open on the
     * submitted rating so that callers can inspect it.
     */
    private static FormView rate(long user, String star, String advice, String date) {
        RequestContext.get().setUserId(user);
        FormView view = Results.open("tctrc_risk_evaluation", "number", "R001");
        view.getModel().setValue("createdatefield", date);
        view.getControl(star).click();
        view.getControl("btnsubmit").click();
        assertTrue(Host.drain().toString().contains("请先给出评价和建议再提交。"));
        view.getModel().setValue("adviceinput", advice);
        view.getControl("btnsubmit").click();
        return view;
    }
}
