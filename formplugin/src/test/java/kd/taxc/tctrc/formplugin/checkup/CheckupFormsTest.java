/*
 * Exercises the health check forms around the report for org 100001 covering January to February
 * 2024, from checkup/checkup.json. The tests cover the report list and its link back to the check
 * page, the taxpayer filter in the check list's org picker, the import rows and their dialogs, and
 * the share of each tax paid. Each test starts from a fresh store and a check page with the org
 * and period already set; some tests run the check themselves.
 */
package kd.taxc.tctrc.formplugin.checkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.taxc.tctrc.formplugin.TestData;

/**
 * The health check report list, the check list edit, the imports, and the taxes-paid share rule.
 */
public class CheckupFormsTest {

    private FormView home;

    @Before
    public void checkup() {
        TestData.load("checkup/checkup.json");
        home = open("tctrc_checkup_home");
        home.getModel().setValue("org", 100001L);
        home.getModel().setValue("startdate", "2024-01-01");
        home.getModel().setValue("enddate", "2024-02-29");
    }

    private static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter, null);
    }

    @Test
    public void reportListShowsThePeriodAndReopensTheReport() {
        // The check saves a report, and closing the page lets the list show it.
        home.invokeOperation("checkup");
        home.close();
        ListView list = (ListView) open("tctrc_checkup_report_list");
        assertTrue(list.describe(null).contains("filter [org.id in [100001]]"));
        assertTrue(list.describe(null).contains("startdate=2024年01月01日-2024年02月29日"));
        // Following the startdate link of row 0 reopens the check page with the saved report.
        list.command("link", Arrays.asList("startdate", "0"));
        FormView replay = Host.current();
        assertEquals("tctrc_checkup_home", replay.getFormShowParameter().getFormId());
        assertEquals("0.50%", replay.getModel().getValue("resultvalue", 0));
        // Replaying the report adds no second detail record.
        assertEquals(1, Store.get().rows("tctrc_risk_detail_record").size());
        // a user with no taxpayer org to see gets no report
        Store.get().delete("tctb_tax_main", 3001L);
        assertTrue(open("tctrc_checkup_report_list").describe(null).contains("tctrc_checkup_report_list (0 rows)"));
    }

    @Test
    public void checkListOrgPickerListsTaxpayersOnly() {
        // Org 100002 gets a taxpayer row of its own, yet the picker still offers only 100001.
        Store.get().load(JSON.parseObject("{\"bos_org\":[{\"id\":100002,\"name\":\"非纳税组织\"}],"
                + "\"tctb_tax_main\":[{\"id\":3002,\"orgid\":100002,\"taxorg\":100002}]}"));
        FormView edit = open("tctrc_check_list");
        assertTrue(edit.describe(null).contains("entryentity={heightLimit=false}"));
        // Pressing F7 on the org field opens the picker as the current view.
        edit.<BasedataEdit>getControl("orgid").command("f7", Arrays.asList());
        assertTrue(Host.current().describe(null).contains("bos_org (1 rows) filter [id in [100001]]"));
    }

    @Test
    public void importRowsOpenTheirDialogWithTheOrgsTemplates() throws Exception {
        home.getControl("upload").click();
        FormView imports = Host.current();
        assertEquals(7, imports.getModel().getEntryRowCount("entryent"));
        EntryGrid grid = imports.getControl("entryent");
        // The link in the upload column of row 0 opens the finance import dialog for that row.
        grid.command("link", Arrays.asList("upload", "0"));
        // the accounting org's balance sheet templates still in force (an ended one is left out)
        assertEquals("tdm_finance_import", Host.current().getFormShowParameter().getFormId());
        assertEquals("[6101]", String.valueOf((Object) Host.current().getFormShowParameter().getCustomParam("templatetypelist")));
        // the dialog hands back "success" when the import is done
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The runner hands "success" back from the dialog to the import list, which then reports
        // that the import is done.
        new Runner(new PrintStream(out, true, "UTF-8")).run("return success");
        assertTrue(out.toString("UTF-8").contains("tctrc_import_list success: 引入成功。"));
        grid.command("link", Arrays.asList("upload", "3"));
        // Row 3 asks for two other template types, so each row carries its own list.
        assertEquals("[zzsybnsr, zzsxgmnsr]", String.valueOf((Object) Host.current().getFormShowParameter().getCustomParam("templatetypelist")));
    }

    @Test
    public void taxesPaidSharesAreZeroWhenNothingWasPaid() {
        // Removing the seven taxes-paid rows 5001 to 5007 leaves only the row added below: tax
        // type 5 for January, with nothing paid.
        for (Object id : Arrays.asList(5001L, 5002L, 5003L, 5004L, 5005L, 5006L, 5007L)) {
            Store.get().delete("tctb_tjsjb", id);
        }
        Store.get().load(JSON.parseObject("{\"tctb_tjsjb\":[{\"id\":5100,\"org\":100001,\"taxtype\":5,"
                + "\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-01-31\",\"bqybtse\":0}]}"));
        home.invokeOperation("checkup");
        // The report sits in the page's last child view.
        FormView embedded = home.getChildren().get(home.getChildren().size() - 1);
        String rows = String.valueOf(embedded.getControl("datagridap").getState().get("rows"));
        // When the total is 0, each tax type's share reads 0%, and the total's own share, which
        // would divide 0 by 0, reads "-".
        assertTrue(rows, rows.contains("taxtypename=印花税, bqybtse=0.00, ratio=0%"));
        assertTrue(rows, rows.contains("taxtypename=合计, bqybtse=0, ratio=-"));
    }
}
