/*
 * Tests the home-page card that counts risk run plans per risk type for the selected org. With
 * default org 100001, the number and verify labels each count 1. Switching to org 100002 raises a
 * licence tip, yet the check label still counts its plan, and clicking that count opens a child
 * list holding only plan 7002. When no org exists, a clicked count shows a tip to choose the run
 * org and opens nothing.
 */
package kd.taxc.tctrc.formplugin.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;
import kd.taxc.tctrc.formplugin.TestData;

public class TctrcRiskRunListCountTest {

    /** Counts per risk type for the default org; another org stops at the licence check; a count opens its plans. */
    @Test
    public void countsThePlansOfTheDefaultOrgAndOpensThem() {
        TestData.load("run-data.json");
        RequestContext.get().setUserId(1L);
        RequestContext.get().setOrgId(100001L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_apphome_riskrun");
        FormView card = FormView.open(parameter, null);
        assertEquals("1", card.<Label>getControl("number").getText());
        assertEquals("1", card.<Label>getControl("verify").getText());

        // Even though this org is refused with a tip, the count label still updates.
        card.getModel().setValue("org", 100002L);
        assertTrue(Host.drain().toString().contains("组织“华南公司”未获得应用“tctrc”的许可"));
        assertEquals("1", card.<Label>getControl("check").getText());

        card.getControl("check").click();
        ListView list = (ListView) card.getChildren().get(0);
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals(7002L, list.getBillList().getRows().get(0).getLong("id"));
    }

    /** With no org to run for, a count clicked shows the tip and opens nothing. */
    @Test
    public void aCountClickedWithNoOrgShowsTheTip() {
        TestData.load("run-data.json");
        // With both orgs deleted, the card opens with no run org. The messages from opening are
        // drained so that only the click's tip is checked.
        Store.get().delete("bos_org", 100001L);
        Store.get().delete("bos_org", 100002L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_apphome_riskrun");
        FormView card = FormView.open(parameter, null);
        Host.drain();
        card.getControl("number").click();
        assertTrue(Host.drain().toString().contains("请选择“运行组织”。"));
        assertTrue(card.getChildren().isEmpty());
    }
}
