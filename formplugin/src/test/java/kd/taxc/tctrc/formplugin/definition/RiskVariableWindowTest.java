/*
 * Opens the variable window from the first explanation row of the first listed numeric risk. It
 * browses the tree by tax type and by risk type, then saves a variable built from an element found
 * by search. The window returns the variable name, which the risk's explanation text then carries
 * as a ${} placeholder. It also stores a variable row with the risk, the element, an order number
 * and the time offset.
 */
package kd.taxc.tctrc.formplugin.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * The variable window opened from a numeric risk.
 */
public class RiskVariableWindowTest {

    @Test
    public void savesAVariableAndReturnsItToTheRisk() {
        // The tree first shows the elements grouped by tax type. Switching the list box to risk
        // type shows the risks under their kind.
        String out = Commands.start("list tctrc_risk_definition", "link number 0", "select entryentity 0", "op addvariable",
                "show treeviewap", "listbox listboxap itemRiskType", "show treeviewap");
        assertTrue(out, out.contains("增值税#601[销售额(E_SALES)#8001, 应纳税额(E_TAX)#8002]"));
        assertTrue(out, out.contains("数值指标#1[增值税税负率偏低(R001)#1001]"));

        Commands.run("listbox listboxap itemElementType", "search entitysearchap 税额");
        assertEquals("E_TAX", Host.current().getModel().getValue("elementnumber", 0));
        out = Commands.run("click save");
        // the element is offset one quarter back
        assertTrue(out, out.contains("returned {\"variablenumber\":\"应纳税额_元素_3个月\"}"));
        assertEquals("税负率低于1%${应纳税额_元素_3个月}", Host.current().getModel().getValue("explain", 0));

        // The stored row ties the variable to R001 and E_TAX. It has order 1 as the row's first
        // variable and keeps R001's one-quarter offset as both a count and a text.
        DynamicObject variable = Store.get().rows("tctrc_variable_info").get(0);
        assertEquals("R001", variable.getString("risknumber"));
        assertEquals("E_TAX", variable.getString("selectednumber"));
        assertEquals(1, variable.getInt("orderno"));
        assertEquals("1", variable.getString("timedeviationcount"));
        assertEquals("向前偏移1个季度", variable.getString("timedeviation"));

        // the second variable of the row gets the next order number
        Commands.run("op addvariable", "listbox listboxap itemElementType", "search entitysearchap 销售", "click save");
        assertEquals(2, Store.get().rows("tctrc_variable_info").get(1).getInt("orderno"));
    }
}
