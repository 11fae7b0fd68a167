package kd.taxc.tctrc.formplugin.checkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.stub.Commandable;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.taxc.tctrc.formplugin.TestData;

/**
 * The health check of one org for January..February 2024 (checkup/checkup.json).
 */
public class TctrcCheckupHomePluginTest {

    /**
     * A fresh home form is opened before each test, so no test sees another's entries,
     * confirmations or child views.
     */
    private FormView home;

    @Before
    public void open() {
        // The row counts asserted below assume the store holds only this file's data when each
        // test starts.
        TestData.load("checkup/checkup.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_checkup_home");
        home = FormView.open(parameter, null);
    }

    /**
     * Dates are ISO strings. The org is set before the period, and the check runs only once all
     * three are in the model.
     */
    private void check(String start, String end) {
        home.getModel().setValue("org", 100001L);
        home.getModel().setValue("startdate", start);
        home.getModel().setValue("enddate", end);
        home.invokeOperation("checkup");
    }

    /**
     * The form opened last is taken to be the embedded report, so this must be called before any
     * other child view opens.
     */
    private FormView embedded() {
        return home.getChildren().get(home.getChildren().size() - 1);
    }

    /**
     * Each grid row is read as a map keyed by field name.
     */
    private static Object cell(DataGrid grid, int row, String key) {
        return ((Map<?, ?>) grid.getData().get(row)).get(key);
    }

    @Test
    public void refusesAMissingOrgAndAPeriodAcrossTwoYears() {
        // No org is set yet, so this refusal comes before any period check. Draining the host
        // after each step keeps each assertion to the latest messages.
        home.invokeOperation("checkup");
        assertTrue(Host.drain().toString().contains("请选择“税务组织”。"));
        // December 2023 to February 2024 crosses a year boundary, which is refused even though the
        // org is now set.
        check("2023-12-01", "2024-02-29");
        assertTrue(Host.drain().toString().contains("查询范围起止应该为同一年。"));
        check("2024-03-01", "2024-02-29");
        assertTrue(Host.drain().toString().contains("开始月份必须≤结束月份"));
        // No refused check may leave a report behind.
        assertEquals(0, Store.get().rows("tctrc_checkup_report_list").size());
    }

    @Test
    public void tellsTheUserWhenTheRiskCalculationFails() {
        // the formula of R001 names an element that no longer exists
        Store.get().delete("tdm_element_group", 8001L);
        check("2024-01-01", "2024-02-29");
        assertTrue(Host.drain().toString().contains("error: 风险计算失败，本次检查未完成。"));
    }

    @Test
    public void customLevelsKeepOneColumnInEveryRowAndShowAgain() {
        check("2024-01-01", "2024-02-29");
        // With only the standard levels in use, the first custom column stays hidden.
        assertEquals(false, home.getControl("customcount1").getState().get("visible"));
        // the re-check yields custom levels: R002 (企业所得税) level 6, R001 (both tax types) level 7
        Store.get().load(JSON.parseObject("{\"tctrc_risk_level\":[{\"id\":6,\"number\":\"6\",\"name\":\"关注\"},"
            + "{\"id\":7,\"number\":\"7\",\"name\":\"提示\"}]}"));
        DynamicObject r001 = Store.get().find("tctrc_risk_definition", 1L);
        r001.getDynamicObjectCollection("entryentity").get(1).set("rlevel", 7L);
        Store.get().save(r001);
        DynamicObject r002 = Store.get().find("tctrc_risk_definition", 2L);
        r002.getDynamicObjectCollection("risklevelentryentity").get(0).set("rlevel", 6L);
        Store.get().save(r002);
        home.invokeOperation("checkup");
        home.confirm("isrecheck", true);
        EntryGrid grid = home.getControl("otherentry");
        String header1 = String.valueOf(grid.getState().get("customcount1.header"));
        String header2 = String.valueOf(grid.getState().get("customcount2.header"));
        assertTrue(header1 + header2, header1.contains("数量") && header2.contains("数量") && !header1.equals(header2));
        // The order of the scan rows is not fixed, so the VAT row is found by its tax type.
        int vat = "增值税".equals(home.getModel().getValue("scandimensions", 0)) ? 0 : 1;
        // R002 is a 企业所得税 risk only, so the VAT row has no count in the level-6 column.
        assertEquals(null, home.getModel().getValue(header1.contains("关注") ? "customcount1" : "customcount2", vat));
        // Two custom levels show exactly two custom columns.
        assertEquals(true, home.getControl("customcount2").getState().get("visible"));
        assertEquals(false, home.getControl("customcount3").getState().get("visible"));
    }

    @Test
    public void checksTheOrgAndReplaysTheSavedReport() {
        check("2024-01-01", "2024-02-29");
        assertTrue(Host.drain().toString().contains("本次计算4项风险"));
        IDataModel model = home.getModel();
        // Pies by level and by tax type (a result of a risk of two tax types counts under each), the scan table, the org info
        assertTrue(String.valueOf(home.getControl("piechartap").getState()).contains("高风险|1|25%=1"));
        // There are 4 + 2 = 6 counts for four risks, because a two-type risk counts once under
        // each type: 4/6 = 66.67% and 2/6 = 33.33%.
        assertTrue(String.valueOf(home.getControl("piechartap1").getState()).contains("企业所得税|4|66.67%=4, 增值税|2|33.33%=2"));
        assertEquals(2, model.getEntryRowCount("otherentry"));
        assertEquals(100001L, model.getDataEntity().getLong("codeandname.id"));
        // Tax burden of three years; each year's window holds only rows inside it (the row of
        // February..March 2024 is left out); a year without rows is blank, and so is the change against it
        assertEquals("3.00%", model.getValue("bqybtse0", 1));
        assertEquals("2.50%", model.getValue("bqybtse1", 1));
        // 3.00% against 2.50% is (3.00 − 2.50) / 2.50 = 20%. The -16.67% below likewise puts the
        // third year at 3.00%.
        assertEquals("20.00%", model.getValue("yearonyear0", 1));
        assertEquals("-16.67%", model.getValue("yearonyear1", 1));
        assertEquals("", model.getValue("bqybtse2", 2));
        assertEquals("", model.getValue("yearonyear1", 2));
        assertEquals("25.00%", model.getValue("bqybtse0", 0));
        // The risk indicators with their result (a share shown in percent) and guidance
        assertEquals("0.50%", model.getValue("resultvalue", 0));
        assertEquals("核实是否存在未申报收入。", model.getValue("guideentity", 0));
        assertEquals("存在", model.getValue("resultvalue", 2));
        // The statements of the accounting org: row 0 sums rows 1 and 2; of two balance
        // sheets of one year the latest counts
        assertEquals(0, new java.math.BigDecimal("920000").compareTo((java.math.BigDecimal) model.getValue("amount3", 0)));
        assertEquals("20.00%", model.getValue("change3", 1));
        assertEquals(0, new java.math.BigDecimal("5000000").compareTo((java.math.BigDecimal) model.getValue("zamount3", 0)));
        assertEquals("25.00%", model.getValue("zchange3", 0));
        // Preference rows without a preference code are left out but counted in the total
        DataGrid preferences = embedded().getControl("datagridapyhmx");
        assertEquals(3, preferences.getData().size());
        assertEquals("加计扣除", cell(preferences, 0, "preferenttype"));
        assertEquals("50000.00", cell(preferences, 0, "amount").toString());
        assertEquals("62500.00", cell(preferences, 2, "amount").toString());
        // Taxes paid by type, largest first, with shares and the total
        DataGrid taxes = embedded().getControl("datagridap");
        assertEquals("企业所得税", cell(taxes, 0, "taxtypename"));
        // These are shares of the 170000 total in the last row: 58.82% is 100000, and 2.35% is
        // about 4000.
        assertEquals("58.82%", cell(taxes, 0, "ratio"));
        assertEquals("2.35%", cell(taxes, 2, "ratio"));
        assertEquals("170000", cell(taxes, 3, "bqybtse").toString());
        // the client asks for the embedded grids' rows again: each keeps one record
        preferences.bindData();
        taxes.bindData();
        for (String record : new String[] {"tctrc_riskcheck_record", "tctrc_indicators_record", "tctrc_risk_detail_record",
            "tctrc_loss_stateme_record", "tctrc_balanc_sheet_record", "tctrc_preference_record", "tctrc_taxation_record"}) {
            assertEquals(record, 1, Store.get().rows(record).size());
        }

        // the same org and period again: the saved report is shown and a re-check is offered
        model.deleteEntryData("entryentityrisk");
        home.invokeOperation("checkup");
        // A second check of the same org and period asks before calculating again.
        assertTrue(Host.drain().toString().contains("confirm isrecheck"));
        assertEquals("0.50%", model.getValue("resultvalue", 0));
        assertEquals("62500.00", cell(embedded().getControl("datagridapyhmx"), 2, "amount").toString());
        assertEquals(3, embedded().<DataGrid>getControl("datagridapyhmx").getData().size());
        assertEquals(4, embedded().<DataGrid>getControl("datagridap").getData().size());
        // Showing a saved report writes no new records.
        assertEquals(1, Store.get().rows("tctrc_risk_detail_record").size());
        assertEquals(1, Store.get().rows("tctrc_loss_stateme_record").size());
        home.confirm("isrecheck", true);
        // Only a confirmed re-check adds a second report.
        assertEquals(2, Store.get().rows("tctrc_checkup_report_list").size());
        String recheck = embedded().getFormShowParameter().getCustomParam("sbbid");

        // a hyperlink of the scan table opens the results it counts
        home.<EntryGrid>getControl("otherentry").command("link", java.util.Arrays.asList("indexcount", "0"));
        FormView results = home.getChildren().get(home.getChildren().size() - 1);
        assertEquals(4, ((List<?>) results.getFormShowParameter().getCustomParam("risklist")).size());
        // a pie slice opens the results it counts
        Host.drain();
        ((Commandable) home.getControl("piechartap1")).command("chart", Collections.singletonList("增值税|2|33.33%"));
        assertTrue(Host.drain().toString().contains("opened bos_list {risklist=["));
        // checking again replays the newest report, the re-check's
        home.invokeOperation("checkup");
        // Of the two saved reports, the newer one is replayed.
        assertEquals(recheck, embedded().getFormShowParameter().getCustomParam("sbbid"));
    }
}
