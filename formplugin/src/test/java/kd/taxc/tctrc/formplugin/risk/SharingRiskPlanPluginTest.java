/*
 * Tests the risk plan assignment form, opened for org 101. Helpers add a plan card, share it with
 * orgs 101 and 102, pick the first risk from the list that selectrisk opens, and save. The save
 * helper clears Host's messages before and after, so its string holds only what that save raised.
 * The tests check three things: a saved plan yields run-list rows and run results for both shared
 * orgs, the org picker offers nothing, and save reports the plan's faults in order (empty name,
 * duplicate name, no sharing, no risk, disabled org).
 */
package kd.taxc.tctrc.formplugin.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.BillView;
import kd.bos.stub.Commandable;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;
import kd.taxc.tctrc.formplugin.TestData;

public class SharingRiskPlanPluginTest {

    /** The plan of org 101; the stand-in licence refuses it, so it is then set as the check would have accepted it. */
    private static BillView open() {
        TestData.load("risk-assign.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_risk_assign");
        parameter.setCustomParam("orgid", "101");
        BillView view = (BillView) FormView.open(parameter, null);
        // The form opens with org still empty, so org is set afterwards as a Long while the page
        // cache gets the same id as the text "101".
        assertNull(view.getModel().getValue("org"));
        view.getModel().beginInit();
        view.getModel().setValue("org", 101L);
        view.getModel().endInit();
        view.getPageCache().put("orgid", "101");
        return view;
    }

    private static void addPlan(BillView view, String name) {
        // The new card becomes the selected row, so the name set without a row index lands on it.
        view.getControl("button_addplan").click();
        view.getModel().setValue("planname", name);
    }

    private static void shareOrgs(BillView view) {
        // The two orgs in the multi-select field are what give two run results later.
        view.getModel().createNewEntryRow("subentryentity");
        view.getModel().setValue("mulsharingorg", Arrays.asList(101L, 102L));
    }

    private static void pickFirstRisk(BillView view) {
        view.invokeOperation("selectrisk");
        ListView list = (ListView) Host.current();
        list.getBillList().select(new int[] {0});
        // Returning data after selecting row 0 hands the chosen risk back to the plan form. The
        // empty map adds no extra data.
        list.returnDataToParent(new HashMap<>());
        list.close();
    }

    private static String save(BillView view) {
        // Earlier messages are discarded first. A save with no tips then gives exactly "true ",
        // and a refused one gives, for example, "false tctrc_risk_assign tip: …".
        Host.drain();
        boolean saved = view.invokeOperation("save").isSuccess();
        return saved + " " + Host.drain().stream().filter(s -> s.contains(" tip: ")).collect(Collectors.joining());
    }

    @Test
    public void savedPlanIsCalculatedForTheSharedOrgs() throws InterruptedException {
        BillView view = open();
        addPlan(view, "华东华南共享");
        shareOrgs(view);
        pickFirstRisk(view);
        assertEquals("true ", save(view));
        // Calculation finishes after save returns, so this polls up to 100 times, 50 ms apart,
        // until both orgs have a result.
        for (int i = 0; i < 100 && Store.get().rows("tctrc_risk_run_result").size() < 2; i++) {
            Thread.sleep(50);
        }
        List<String> plans = Store.get().rows("tctrc_risk_run_list").stream()
                .map(r -> r.getString("risk.number") + " " + r.getString("runorg.name") + " " + r.getString("plannumber"))
                .collect(Collectors.toList());
        assertEquals("[R001 华东公司 华东华南共享, R001 华南公司 华东华南共享]", plans.toString());
        // The org ids are sorted because the test does not rely on the order in which the two
        // results are written.
        assertEquals("[101, 102]", Store.get().rows("tctrc_risk_run_result").stream().map(r -> r.getLong("runorg"))
                .sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void sharedOrgPickerKeepsToTheLicensedSubordinates() {
        BillView view = open();
        addPlan(view, "甲");
        view.getModel().createNewEntryRow("subentryentity");
        ((Commandable) view.getControl("mulsharingorg")).command("f7", Arrays.asList());
        ListView picker = (ListView) Host.current();
        assertEquals("bos_org", picker.getListEntity());
        // org 101 has no subordinates and the stand-in licence refuses it: nothing can be picked
        assertEquals(0, picker.getBillList().getRows().size());
    }

    @Test
    public void saveChecksNamesOrgsRisksAndTheOrgStatus() {
        BillView view = open();
        addPlan(view, null);
        shareOrgs(view);
        pickFirstRisk(view);
        assertEquals("false tctrc_risk_assign tip: 第1个方案名称为空，请修改。", save(view));
        // The first card is named, and a second card with the same name is added. That card is
        // selected as row 1, so the next save reports the duplicate.
        view.getModel().setValue("planname", "甲");
        addPlan(view, "甲");
        assertEquals(1, view.<kd.bos.form.cardentry.CardEntry>getControl("planentity").getSelectRows()[0]);
        assertEquals("false tctrc_risk_assign tip: 方案名称“甲”存在重复，请修改。", save(view));
        view.getModel().setValue("planname", "乙");
        // The second card has neither sharing orgs nor risks, so the sharing check fires first.
        // Only the start of its message is compared.
        assertTrue(save(view).startsWith("false tctrc_risk_assign tip: 方案“乙”配置有误，共享税务组织和共享组织属性都为空"));
        shareOrgs(view);
        assertEquals("false tctrc_risk_assign tip: 方案“乙”配置有误，风险列表为空，请至少选择一条风险。", save(view));
        pickFirstRisk(view);

        // Reloading org 101 with enable "0" disables it. Save then stops at the org status, and
        // adding a plan is refused, leaving two cards.
        Store.get().load(JSON.parseObject("{\"bos_org\":[{\"id\":101,\"name\":\"华东公司\",\"enable\":\"0\"}]}"));
        assertEquals("false tctrc_risk_assign tip: 华东公司尚未启用", save(view));
        view.getControl("button_addplan").click();
        assertTrue(Host.drain().toString().contains("税务组织状态为禁用，不可以新增方案。"));
        assertEquals(2, view.getModel().getEntryRowCount("planentity"));
        // Every save here failed, so no assignment row was ever stored.
        assertFalse(Store.get().rows("tctrc_risk_assign").size() > 0);
    }
}
