package kd.taxc.tctrc.formplugin.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.report.ReportList;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.bos.stub.ReportView;
import kd.taxc.tctrc.common.entity.risk.RiskResultCardInfoBean;
import kd.taxc.tctrc.formplugin.TestData;

public class RiskReusltRptPluginTest {

    /**
     * Loads the report data each time and sets the period to the whole of 2024. totalbase may be
     * null, so the refusal can be tested.
     */
    private static ReportView open(String totalbase) {
        TestData.load("risk-report.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_risk_result_rpt");
        ReportView view = (ReportView) FormView.open(parameter, null);
        view.getModel().setValue("cstartdate", "2024-01-01");
        view.getModel().setValue("cenddate", "2024-12-31");
        view.getModel().setValue("totalbase", totalbase);
        return view;
    }

    /**
     * Reads the card at the given row as its title, its total and the first three level counts
     * joined by slashes.
     */
    private static String card(ReportView view, int row) {
        DynamicObject card = view.getModel().getEntryRowEntity("tctrc_risk_run_result", row);
        return card.getString("title") + " " + card.getString("risktotalcard") + " " + card.getString("risktotalcard0") + "/"
                + card.getString("risktotalcard1") + "/" + card.getString("risktotalcard2");
    }

    /**
     * Joins each grid row's title and first three level counts, ending each row with a semicolon,
     * so an empty list gives an empty string.
     */
    private static String grid(ReportList list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getRowCount(); i++) {
            DynamicObject row = list.getRowData(i);
            sb.append(row.getString("title")).append(' ').append(row.getString("risklevel0")).append('/')
                    .append(row.getString("risklevel1")).append('/').append(row.getString("risklevel2")).append(';');
        }
        return sb.toString();
    }

    @Test
    public void cardsGridAndDrillToHandlingList() {
        ReportView view = open("1");
        view.command("query", Arrays.asList());
        ReportList list = view.getReportList();
        // by risk: the cards are the risks (largest first), the rows their orgs; the 2023 result is out of range
        assertEquals("进项税额异常异常 3 2/1/0", card(view, 0));
        assertEquals("收入变动异常异常 1 0/0/1", card(view, 1));
        assertEquals("华东公司 2/0/0;华南公司 0/1/0;", grid(list));
        // risklevel0 is titled with the high-risk label, and no risklevel3 column is built.
        assertTrue(list.getState().get("columns").toString().contains("risklevel0:高风险风险次数"));
        assertFalse(list.getState().get("columns").toString().contains("risklevel3"));

        CardEntry cards = view.getControl("tctrc_risk_run_result");
        // Clicking card 1 narrows the grid to that risk's org. Clicking card 0 again brings back
        // its two org rows.
        cards.rowClick(1);
        assertEquals("华东公司 0/0/1;", grid(list));
        cards.rowClick(0);
        assertEquals("华东公司 2/0/0;华南公司 0/1/0;", grid(list));

        // Linking the level-0 cell of row 0 opens the handling list on that org's two high-risk
        // results.
        list.command("link", Arrays.asList("risklevel0", "0"));
        ListView handling = (ListView) Host.current();
        assertEquals("tctrc_handle_list", handling.getFormShowParameter().getFormId());
        assertEquals(2, handling.getBillList().getRows().size());
        handling.close();

        // Grouped by org, 华东公司 totals three results: two high results from one risk and one
        // level-2 result from the other. Its grid lists those two risks.
        view.getModel().setValue("totalbase", "2");
        view.command("query", Arrays.asList());
        assertEquals("华东公司 3 2/0/1", card(view, 0));
        assertEquals("进项税额异常 2/0/0;收入变动异常 0/0/1;", grid(list));
    }

    @Test
    public void chosenOrgsLimitTheCards() {
        ReportView view = open("2");
        // Row -1 sets the header field runorgs, and with org 102 chosen only the 华南公司 card
        // remains.
        view.getDataModel().userSetValue("runorgs", Arrays.asList(102L), -1);
        view.command("query", Arrays.asList());
        assertEquals(1, view.getModel().getEntryRowCount("tctrc_risk_run_result"));
        assertTrue(card(view, 0).startsWith("华南公司"));
    }

    @Test
    public void queryWithoutDatesOrBaseIsRefused() {
        // With the start date cleared, the date check is reported first. Once the date is set, the
        // missing totalbase is refused and the list stays empty.
        ReportView view = open(null);
        view.getModel().setValue("cstartdate", null);
        view.command("query", Arrays.asList());
        assertTrue(Host.drain().toString().contains("请选择分析区间“开始时间”。"));
        view.getModel().setValue("cstartdate", "2024-01-01");
        view.command("query", Arrays.asList());
        assertTrue(Host.drain().toString().contains("请填写“汇总依据”。"));
        assertEquals(0, view.getReportList().getRowCount());
    }

    @Test
    public void levelCountsFollowTheLevelTableAndSkipOtherLevels() {
        TestData.load("risk-report.json");
        // The map gives levels 1, 3 and 5 lists of two, one and one rows. Level 1 fills risklevel0
        // and level 3 fills risklevel2. Level 5 counts neither in any level nor in the total,
        // which is 3.
        DynamicObject row = new DynamicObject(null);
        Map<String, List<DynamicObject>> byLevel = new HashMap<>();
        byLevel.put("1", Arrays.asList(row, row));
        byLevel.put("3", Arrays.asList(row));
        byLevel.put("5", Arrays.asList(row));
        RiskResultCardInfoBean bean = RiskReusltRptQueryPlugin.getriskLevelCount(byLevel);
        assertEquals("2/0/1/0 3", bean.getRisklevel0() + "/" + bean.getRisklevel1() + "/" + bean.getRisklevel2() + "/"
                + bean.getRisklevel3() + " " + bean.getRisktotal());
    }
}
