/*
 * Tests the risk handling guide dialog, opened for run result 9001. The first test checks the
 * following. The list box switches between the normal and risk guidance panels and reloads the
 * suggestions. The suggest button adds a second row. Ok writes a handle record, marks the run
 * result, closes the dialog and returns submited. The second test checks that delete needs a
 * selected row and that ok needs at least one suggestion.
 */
package kd.taxc.tctrc.formplugin.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tctrc.formplugin.TestData;

public class RiskHandleGuideDialogPluginTest {

    /** Normal and risk guidance switch panels; ok writes the handling and returns "submited". */
    @Test
    public void switchesGuidanceAndSubmitsTheHandling() {
        TestData.load("run-data.json");
        FormView view = open();
        // Normal guidance shows first, with its single suggestion in row 0.
        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap11"));
        assertEquals("保持现状", view.getModel().getValue("suggestion", 0));

        view.<Listbox>getControl("listboxap").listboxClick("risk");
        assertEquals(Boolean.FALSE, view.getVisible("flexpanelap11"));
        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap111"));
        assertEquals("核对进项发票", view.getModel().getValue("suggestion", 0));

        // The added row becomes row 1, which is why the handle record ends up with two entry rows.
        view.getControl("suggestbutton").click();
        view.getModel().setValue("suggestion", "补开发票", 1);
        view.getControl("btnok").click();
        assertTrue(view.isClosed());
        assertEquals(Boolean.TRUE, ((Map<?, ?>) view.getReturnData()).get("submited"));
        DynamicObject handle = Store.get().rows("tctrc_handle_entity").get(0);
        assertEquals("3", handle.getString("result"));
        // The handle record refers back to the result id passed in as the string "9001".
        assertEquals(9001L, handle.getLong("resultid"));
        assertEquals(2, handle.getDynamicObjectCollection("entryentity").size());
        assertEquals("1", Store.get().find("tctrc_risk_run_result", 9001L).getString("status"));
    }

    /** Without a suggestion nothing is written; deleting asks for selected rows first. */
    @Test
    public void okNeedsASuggestion() {
        TestData.load("run-data.json");
        FormView view = open();
        view.getControl("delete").click();
        assertTrue(Host.drain().toString().contains("请选择要删除的处理建议。"));
        // Deleting row 0 removes the only suggestion, so the following ok is refused. The dialog
        // stays open and nothing is stored.
        view.<EntryGrid>getControl("entryentity").selectRows(0);
        view.getControl("delete").click();
        view.getControl("btnok").click();
        assertTrue(Host.drain().toString().contains("请填写处理建议。"));
        assertFalse(view.isClosed());
        assertTrue(Store.get().rows("tctrc_handle_entity").isEmpty());
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_risk_guide");
        parameter.setCustomParams(Collections.singletonMap("resultid", "9001"));
        return FormView.open(parameter, null);
    }
}
