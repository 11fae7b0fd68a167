/*
 * Opens the score dialog for level 2 on the loaded score scheme and checks that it lists five
 * scores. It also checks that OK with no row selected is refused. OK on row 2 closes the dialog
 * and returns that row's score in a map under the key score.
 */
package kd.taxc.tctrc.formplugin.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.taxc.tctrc.formplugin.TestData;

public class RiskScoreDialogPluginTest {

    @Test
    public void listsTheLevelScoresAndReturnsThePickedOne() {
        TestData.load("score-scheme.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_risk_score_dialog");
        parameter.setCustomParams(Collections.singletonMap("levelId", "2"));
        FormView view = FormView.open(parameter, null);
        assertEquals(5, view.getModel().getEntryRowCount("entryentity"));
        // Scores come back as strings with one decimal, such as 5.5 on row 1.
        assertEquals("5.5", view.getModel().getValue("score", 1));

        view.getControl("btnok").click();
        assertTrue(Host.drain().toString().contains("请选择“得分”。"));

        // Row 2 holds 6.0, the value returned below.
        view.<EntryGrid>getControl("entryentity").selectRows(2);
        view.getControl("btnok").click();
        assertTrue(view.isClosed());
        assertEquals("6.0", ((Map<?, ?>) view.getReturnData()).get("score"));
    }
}
