/*
 * Drives the risk definition list through scripted commands: it lists the three stored risks with
 * their period texts, filters them by label number and by the tax-type group, refuses copying with
 * no row or with several rows selected, and opens one risk's bill and the sampling form from the
 * toolbar. Each Commands.run acts on the view the previous call left, so the steps only work in
 * this order.
 */
package kd.taxc.tctrc.formplugin.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.stub.FormView;
import kd.bos.stub.Host;

/**
 * The definition list.
 */
public class RiskDefinitionPluginTest {

    @Test
    public void listsFiltersOpensAndCopiesRisks() {
        String out = Commands.start("list tctrc_risk_definition", "show");
        assertTrue(out, out.contains("(3 rows)"));
        assertTrue(out, out.contains("caltype=每季度第1个月15日, deviatedcount=向前偏移1个季度, enable=1, label=税负"));
        assertTrue(out, out.contains("caltype=每月5日"));

        // Filtering on label number 5002 keeps R002 as the only row.
        out = Commands.run("filter labelid.number 5002", "show");
        assertTrue(out, out.contains("(1 rows)") && out.contains("R002"));

        // the tax-type group of the filter panel becomes a filter on the risks' tax types
        out = Commands.run("filter labelid.number", "filter group 7", "show");
        assertTrue(out, out.contains("(1 rows)") && out.contains("R001"));

        // After the group filter is dropped and no row is selected, copy asks for a selection
        // instead of opening anything.
        out = Commands.run("filter group", "op copy");
        assertTrue(out, out.contains("请选择要执行的数据。"));
        // several rows cannot be copied: the bill does not open
        out = Commands.run("select 0 1", "op copy");
        assertTrue(out, out.contains("不支持批量复制") && !out.contains("opened"));

        out = Commands.run("link number 2");
        assertEquals("tctrc_element_verify", Host.current().getFormShowParameter().getFormId());
        assertEquals("申报数据核对", Host.current().getModel().getValue("name").toString());

        // Closing the opened bill brings the list back, and its toolbar item cj opens the sampling
        // form with risktype preset to 2.
        Commands.run("close", "item toolbarap cj");
        FormView opened = Host.current();
        assertEquals("tctrc_risk_sampling", opened.getFormShowParameter().getFormId());
        assertEquals("2", opened.getModel().getValue("risktype"));
    }
}
