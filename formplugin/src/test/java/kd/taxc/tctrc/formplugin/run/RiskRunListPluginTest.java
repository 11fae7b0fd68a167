/*
 * Tests the risk run list for user 1 with default org 100001. The list is reopened before each
 * test, so filters and selections do not carry over. One test covers the rows and column text
 * shown for the default org, the refusals of the evaluate and set-time operations, and the
 * set-time callback saving the chosen month and day. The other drives the filter panel through the
 * list's filter command and counts the rows each condition leaves.
 */
package kd.taxc.tctrc.formplugin.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;
import kd.taxc.tctrc.formplugin.TestData;

public class RiskRunListPluginTest {

    private ListView list;

    @Before
    public void openList() {
        TestData.load("run-data.json");
        RequestContext.get().setUserId(1L);
        RequestContext.get().setOrgId(100001L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_risk_run_list");
        list = (ListView) FormView.open(parameter, null);
    }

    /** Default org, columns, the licence check on set time and run, the set-time callback behind it. */
    @Test
    public void listsThePlansOfTheDefaultOrgAndSavesTheRunTime() {
        // Three rows show while the list is limited to the default org.
        assertEquals(3, list.getBillList().getRows().size());
        String shown = list.describe(null);
        assertTrue(shown.contains("risk.deviatedcount=向前偏移2个月, runtime=每月15日, label=发票"));

        // Selecting two rows makes evaluation ask for a single row. Set time stops at the licence
        // check and opens no child form.
        list.getBillList().select(new int[]{0, 1});
        list.invokeOperation("donothingevaluation");
        assertTrue(Host.drain().toString().contains("请选择一行数据。"));
        list.invokeOperation("donothingsettime");
        assertTrue(Host.drain().toString().contains("未获得应用“tctrc”的许可"));
        assertTrue(list.getChildren().isEmpty());

        Map<String, String> time = new HashMap<>();
        time.put("month", "2");
        time.put("day", "20");
        // The plugin's callback is called directly, as the set-time dialog would on closing. Month
        // 2 and day 20 are written to both selected plans, as runtime "2,20" and as day "20".
        list.getPlugins().get(0).closedCallBack(new ClosedCallBackEvent(list, "settime", time));
        assertEquals("2,20", Store.get().find("tctrc_risk_run_list", 7002L).getString("runtime"));
        assertEquals("20", Store.get().find("tctrc_risk_run_list", 7001L).getString("day"));
    }

    /** The filter panel's licence, entity, status, tax type and label conditions become run-org and risk conditions. */
    @Test
    public void rewritesTheFilters() {
        // A field given with no values clears that filter. Clearing the run-org filter lifts the
        // default-org limit, so four rows show.
        search("runorg.name");
        assertEquals(4, rows());
        assertEquals(0, search("licensestatus", "1"));
        search("licensestatus");
        assertEquals(1, search("isentity", "1"));
        assertEquals(3, search("isentity", "0"));
        search("isentity");
        assertEquals(0, search("status", "0"));
        assertEquals(4, search("status", "1"));
        search("status");
        assertEquals(2, search("risk.taxtype2.name", "51"));
        search("risk.taxtype2.name");
        assertEquals(2, search("labelid.number", "31"));
    }

    /**
     * The command's arguments are the field name followed by its values. The result is the row
     * count after filtering.
     */
    private int search(String field, String... values) {
        List<String> args = new ArrayList<>(Arrays.asList(values));
        args.add(0, field);
        list.command("filter", args);
        return rows();
    }

    private int rows() {
        return list.getBillList().getRows().size();
    }
}
