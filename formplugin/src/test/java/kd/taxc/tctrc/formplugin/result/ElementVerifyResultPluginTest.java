/*
 * Checks the element verification result view on the result that Results.calc makes from plan 7003
 * for February. It covers the level label and its colour, one card entry per check item, and the
 * formula line and chart drawn when an element label is clicked. The second test changes the
 * stored E_RATE value before opening, to see how the percentage is rounded. It then submits a
 * handling through the guide child view and reads the rebuilt card's controls.
 */
package kd.taxc.tctrc.formplugin.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

public class ElementVerifyResultPluginTest {

    /** The check-item card of the result record; a click on its element draws the formula and chart. */
    @Test
    public void showsTheCheckItemsAndTheClickedElement() {
        FormView view = Results.open("tctrc_resultview_verify", "resultid", Results.calc(7003, "2024-02-01", "2024-02-29"));
        assertEquals("低风险", view.getModel().getValue("risklevel"));
        assertTrue(view.describe("risklevel").contains("fc=#00bf00"));
        String card = view.getControl("flexpanelapfliter").getState().toString();
        assertTrue(card.contains("nametitle_8003=税负率不为零") && card.contains("[label_element_&0FlexPanelApEntity_&0_8003] 税负率"));

        // The click uses the control key in lower case, while the card text shows the same key in
        // mixed case.
        view.getControl("label_element_&0flexpanelapentity_&0_8003").click();
        // The rate element's formula is 4000 / 200000 = 0.02, shown as 2.00%. Each operand label
        // is keyed by its element and its position in the line.
        assertEquals("[label_&bottomno_&E_RATE_&0] 税负率 2.00% | = | [label_&bottomno_&E_TAX_&2] 应纳税额 4000.0000 | / | "
                + "[label_&bottomno_&E_SALES_&4] 销售额 200000.0000", view.getControl("flexpanelap11").getState().get("E_RATE"));
        assertTrue(view.getControl("pointlinechartap").getState().toString().contains("title=税负率"));
        // Clicking the sales operand switches the name label and the chart to sales, whose series
        // ends 0, 200000.
        view.getControl("label_&bottomno_&E_SALES_&4").click();
        assertEquals("销售额", view.<Label>getControl("elementname").getText());
        assertTrue(view.getControl("pointlinechartap").getState().toString().contains("0.0000, 200000.0000]"));
    }

    /** A rate of more decimals than the engine keeps shows rounded; a handling submitted here builds the card again. */
    @Test
    public void roundsTheRateAndRebuildsTheCardAfterAHandling() {
        long id = Results.calc(7003, "2024-02-01", "2024-02-29");
        for (DynamicObject row : Store.get().rows("tdm_element_result")) {
            if ("E_RATE".equals(row.getString("element"))) {
                // The value 0.0266666667 shows as 2.67%: it is scaled by 100 and rounded to two
                // decimals.
                row.set("value", "0.0266666667");
                Store.get().save(row);
            }
        }
        FormView view = Results.open("tctrc_resultview_verify", "resultid", id);
        assertTrue(view.getControl("flexpanelap11").getState().get("E_RATE").toString().contains("税负率 2.67% |"));

        view.invokeOperation("donothingguide");
        FormView guide = view.getChildren().get(0);
        guide.getModel().setValue("suggestion", "已核实", guide.getModel().createNewEntryRow("entryentity"));
        guide.getControl("btnok").click();
        // After the handling, the card holds only the title, the name title and the entity panel
        // for item 8003.
        assertEquals("[title_8003, nametitle_8003, 0FlexPanelApEntity]", view.getControl("flexpanelapfliter").getState().get("controls"));
    }
}
