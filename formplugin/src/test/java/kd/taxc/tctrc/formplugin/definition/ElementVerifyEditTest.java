/*
 * Builds the element-verify risk R200 through runner commands. It adds a verify item from the item
 * dialog, edits that item in place, gives level 1 a score picked from a list, and saves. It then
 * checks what the store holds.
 */
package kd.taxc.tctrc.formplugin.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * An element-verify risk.
 */
public class ElementVerifyEditTest {

    @Test
    public void addsEditsScoresAndSavesAVerifyItem() {
        // The item compares element 8002 with element 8001.
        String json = "json_tag=[{\"element\":{\"id\":\"8002\"},\"contrastValue\":{\"element\":{\"id\":\"8001\"}}}]";
        Commands.start("open tctrc_element_verify", "set number R200", "set name 核对", "click addriskflex",
                "return exist=1 title=核对项 text_tag=不相等 " + json);
        assertEquals("核对项", Host.current().getModel().getValue("title", 0));
        assertEquals("不相等", Host.current().getModel().getValue("text", 0));

        String out = Commands.run("select entryentity 0", "click edit");
        // Editing passes the row index to the dialog, and returning with that rowindex replaces
        // the row instead of adding one.
        assertTrue(out, out.contains("rowindex=0"));
        Commands.run("return rowindex=0 exist=0 title=核对项 text_tag=相等 " + json);
        assertEquals(1, Host.current().getModel().getEntryRowCount("entryentity"));
        assertEquals("0", Host.current().getModel().getValue("exist", 0));

        // Level 1 takes the second choice in the score list, which is 85 in this data.
        out = Commands.run("newrow risklevelentryentity", "set rlevel 1 0", "click riskscore", "select 1", "click btnok",
                "set explain 不一致 0", "op save");
        assertTrue(out, out.contains("success: true"));
        DynamicObject saved = Store.get().find("tctrc_element_verify", Host.current().getModel().getDataEntity().getPkValue());
        // On save, the risk level and the suggestion are copied from the level row to the header.
        assertEquals("3", saved.getString("risktype"));
        assertEquals("1", saved.getString("risklevel"));
        assertEquals("不一致", saved.getString("suggestion"));
        assertEquals("85", saved.getDynamicObjectCollection("risklevelentryentity").get(0).getBigDecimal("riskscore")
                .stripTrailingZeros().toPlainString());
        assertEquals("相等", saved.getDynamicObjectCollection("entryentity").get(0).getString("text"));
    }
}
