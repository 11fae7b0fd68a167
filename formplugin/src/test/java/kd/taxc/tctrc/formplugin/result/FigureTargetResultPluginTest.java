/*
 * Tests the numeric result view on results that Results.calc makes from plan 7001. It checks the
 * level, the two value labels, the coloured deviation card, the formula text and the target and
 * element charts. It also checks that recalculation stops at the licence check and leaves the
 * stored result unchanged. Handling, transfer and undo are allowed or refused according to the
 * result's status and transfer user. The level's colour and the handle button follow the level id,
 * and values with more than four decimals are rounded. setStatus writes straight into the stored
 * result, so each check reopens a view to read it.
 */
package kd.taxc.tctrc.formplugin.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tctrc.common.util.biz.TctrcRiskCalUtil;

public class FigureTargetResultPluginTest {

    /** February's result (4000 / 200000 = 0.02, medium risk) with its cards, formula and charts. */
    @Test
    public void showsTheResultFormulaAndCharts() {
        FormView view = Results.open("tctrc_resultview_number", "resultid", Results.calc(7001, "2024-01-01", "2024-02-29"));
        assertEquals("中风险", view.getModel().getValue("risklevel"));
        // Both labels show four decimals: 0.0300, and the result 0.0200.
        assertEquals("0.0300", view.<Label>getControl("labelap6").getText());
        assertEquals("0.0200", view.<Label>getControl("labelap4").getText());
        // the deviation card whose range holds the result is drawn in its level's colour
        assertTrue(view.getControl("entryrisk").getState().get("setCustomProperties[1]").toString().contains("86,141,255"));
        assertTrue(FormView.text(view.getCustomControlMetas().get(1)).contains("应纳税额 4000.0000 | / | [label_&bottom_&E_SALES_&5] 销售额 200000.0000"));
        assertTrue(view.getControl("targetpointline").getState().toString().contains("0.5000, 2.0000]"));

        // The listbox switches between element panels. feidicengflex shows the rate's chart, and
        // dicengflex shows the sales label that is clicked next.
        view.<Listbox>getControl("listboxap").listboxClick("feidicengflex");
        assertEquals("税负率", view.getControl("elementpointline").getState().get("title"));
        view.<Listbox>getControl("listboxap").listboxClick("dicengflex");
        view.getControl("label_&bottom_&E_SALES_&5").click();
        assertTrue(view.getControl("elementpointline").getState().toString().contains("title=销售额"));
        // Recalculating from the view ends with the message that the app tctrc is not licensed.
        view.invokeOperation("donothingrecal");
        assertTrue(Host.drain().toString().contains("未获得应用“tctrc”的许可"));
    }

    /** The recalculation of chosen results stops at the licence: the result stays as it was. */
    @Test
    public void reCalOfChosenResultsStopsAtTheLicence() {
        long id = Results.calc(7001, "2024-02-01", "2024-02-29");
        // Recalculating the chosen ids directly, with the view receiving the messages, hits the
        // same licence refusal, and the stored result stays 0.0200.
        TctrcRiskCalUtil.riskReCal(Collections.singletonList(id), Results.open("tctrc_resultview_number", "resultid", id));
        assertTrue(Host.drain().toString().contains("未获得应用“tctrc”的许可"));
        assertEquals("0.0200", Store.get().find("tctrc_risk_run_result", id).getString("result"));
    }

    /** Handling is refused on handled results, undo on to-do ones and on others' transfers; undo on yes sets to-do. */
    @Test
    public void handlingAndUndoFollowTheStatus() {
        long id = Results.calc(7001, "2024-02-01", "2024-02-29");
        FormView view = Results.open("tctrc_resultview_number", "resultid", id);
        // A new result is to-do, which is status 0 as the last asserts show. Undo is refused for
        // it, while handling opens the tctrc_risk_guide child form.
        view.invokeOperation("donothingundo");
        assertTrue(Host.drain().toString().contains("状态是待处理，不能进行取消处理操作"));
        view.invokeOperation("donothingguide");
        assertEquals("tctrc_risk_guide", view.getChildren().get(0).getFormShowParameter().getFormId());

        // Status 2 with transfer user 2, while the session user is 1, makes undo require the
        // transferring user.
        setStatus(id, "2", 2L);
        Results.open("tctrc_resultview_number", "resultid", id).invokeOperation("donothingundo");
        assertTrue(Host.drain().toString().contains("必须是转交人才能进行处理"));
        // Status 1 with no transfer counts as handled, so entering a guide and transferring are
        // both refused.
        setStatus(id, "1", null);
        view = Results.open("tctrc_resultview_number", "resultid", id);
        view.invokeOperation("donothingrisk");
        view.invokeOperation("donothingtransmit");
        String log = Host.drain().toString();
        assertTrue(log.contains("不能再录入处理指引") && log.contains("不能进行转交"));
        // Undo asks for confirmation. Answering no leaves status 1. Answering yes sets status 0
        // and writes a handling row with result 5.
        view.invokeOperation("donothingundo");
        view.confirm("undocallback", false);
        assertEquals("1", Store.get().find("tctrc_risk_run_result", id).getString("status"));
        view.invokeOperation("donothingundo");
        view.confirm("undocallback", true);
        assertEquals("0", Store.get().find("tctrc_risk_run_result", id).getString("status"));
        assertEquals("5", Store.get().rows("tctrc_handle_entity").get(0).getString("result"));
    }

    /** The level's colour goes by its id; no risk has none and hides the handling buttons. */
    @Test
    public void levelColourByLevelId() {
        long id = Results.calc(7001, "2024-01-01", "2024-01-31");
        FormView view = Results.open("tctrc_resultview_number", "resultid", id);
        // January's result shows its level in #ff5656.
        assertTrue(view.describe("risklevel").contains("fc=#ff5656"));
        DynamicObject result = BusinessDataServiceHelper.loadSingle(id, "tctrc_risk_run_result");
        // Level id 5 displays as 无风险 with no colour. It hides the handle button and leaves recal
        // visible.
        result.set("rlevel", 5L);
        SaveServiceHelper.save(new DynamicObject[]{result});
        view = Results.open("tctrc_resultview_number", "resultid", id);
        assertEquals("无风险", view.getModel().getValue("risklevel"));
        assertTrue(view.describe("risklevel").contains("fc=null"));
        assertEquals(Boolean.FALSE, view.getVisible("handle"));
        assertEquals(Boolean.TRUE, view.getVisible("recal"));
    }

    /** A benchmark and a rate element with more than four decimals are rounded, and the view opens. */
    @Test
    public void moreDecimalsAreRounded() {
        long id = Results.calc(7001, "2024-02-01", "2024-02-29");
        DynamicObject risk = BusinessDataServiceHelper.loadSingle(1L, "tctrc_risk_definition");
        // The benchmark 0.12345 shows as 12.35, being scaled by 100 and rounded to two decimals.
        // The rate 0.0212345 shows as 2.12% in the formula.
        risk.getDynamicObjectCollection("entryentity").get(0).set("bmvalue1", new BigDecimal("0.12345"));
        SaveServiceHelper.save(new DynamicObject[]{risk});
        DynamicObject rate = BusinessDataServiceHelper.loadSingle("tdm_element_result", "value", new QFilter[]{new QFilter("element", "=", "E_RATE")});
        rate.set("value", "0.0212345");
        SaveServiceHelper.save(new DynamicObject[]{rate});
        FormView view = Results.open("tctrc_resultview_number", "resultid", id);
        assertEquals("12.35", view.getModel().getValue("bmvalue").toString());
        assertTrue(FormView.text(view.getCustomControlMetas().get(0)).contains("税负率 2.12%"));
    }

    /**
     * Writes the status and transfer user onto the stored result so that a view opened later reads
     * them. A null transmit clears the transfer user.
     */
    private static void setStatus(long id, String status, Long transmit) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle(id, "tctrc_risk_run_result");
        result.set("status", status);
        result.set("transmit", transmit);
        SaveServiceHelper.save(new DynamicObject[]{result});
    }
}
