/*
 * Covers the sampling risk bill's item dialog. The filter grid offers the source table's fields,
 * each with operators that depend on its type. The dialog refuses an item that has no display
 * field. A confirmed item comes back to the bill as an entry row, and its saved field id and JSON
 * filter tag record the choice. The second test keeps two dialogs open at once to show that each
 * one offers the filters of its own table.
 */
package kd.taxc.tctrc.formplugin.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * A sampling risk with its item dialog.
 */
public class RiskSamplingEditTest {

    @Test
    public void picksSourceFieldsAndFilterAndSavesTheItem() {
        // Confirming before any display field is picked brings up the message that display content
        // cannot be empty.
        String out = Commands.start("open tctrc_risk_sampling", "set number R300", "set name 抽查", "click addriskflex",
                "show filtergridap", "set title 大额费用", "click btnok");
        assertTrue(out, out.contains("accountnumber:科目编码[=, !=, like], amount:金额[=, !=, >, >=, <, <=]"));
        assertTrue(out, out.contains("展示内容不能为空"));

        // The field picker lists two fields and row 0 is amount. The item returns to the bill as
        // row 0, carrying the field name and the condition text.
        out = Commands.run("click label_addfield", "show", "select 0", "return", "condition filtergridap amount >= 100000",
                "click btnok");
        assertTrue(out, out.contains("(2 rows)"));
        assertEquals("tctrc_risk_sampling", Host.current().getFormShowParameter().getFormId());
        assertEquals("金额", Host.current().getModel().getValue("fieldname", 0));
        assertEquals("amount >= 100000", Host.current().getModel().getValue("text", 0));

        // Editing the row reopens the dialog with the stored condition loaded back into the filter
        // grid.
        out = Commands.run("select entryentity 0", "click edit", "show filtergridap", "close");
        assertTrue(out, out.contains("condition=[amount >= 100000]"));

        out = Commands.run("newrow risklevelentryentity", "set rlevel 2 0", "op save");
        assertTrue(out, out.contains("success: true"));
        // The saved item keeps field id 30011. Its JSON tag holds FieldName amount with escaped
        // quotes, because the tag is JSON stored inside a string.
        DynamicObject item = Store.get().find("tctrc_risk_sampling", Host.current().getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("entryentity").get(0);
        assertEquals("30011", item.getString("fieldid"));
        assertTrue(item.getString("json_tag"), item.getString("json_tag").contains("\\\"FieldName\\\":\\\"amount\\\""));
    }

    @Test
    public void offersTheInvoiceTypesOfTheDialogsOwnTable() {
        Commands.start("open tctrc_risk_sampling", "click addriskflex", "set tableid 3002");
        FormView invoices = Host.current();
        // meanwhile another item dialog opens on the default table, which has no invoice types
        Commands.run("open tctrc_risk_sampling", "click addriskflex");
        // Switching back to the first dialog shows that table 3002's invoice-type field still
        // accepts a condition, even though a dialog on the default table was opened after it.
        Host.setCurrent(invoices);
        String out = Commands.run("condition filtergridap invoicetype.number = 01", "show filtergridap");
        assertTrue(out, out.contains("condition=[invoicetype.number = 01]"));
    }
}
