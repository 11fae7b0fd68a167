/*
 * Exercises the numeric risk bill through scripted commands. The tests build a formula from
 * element-picker clicks and add named deviation groups for chosen orgs, with a score picked in a
 * dialog. They also run the save checks for an empty name, a repeated number, overlapping or
 * reversed deviation ranges, and empty or broken formulas. newRisk starts a new session each time,
 * so every test begins from an unsaved bill holding the default group. The later Commands.run
 * calls then act on that same view in order.
 */
package kd.taxc.tctrc.formplugin.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * A numeric risk, and the save checks it rests on.
 */
public class RiskNumberEditTest {

    /** A new risk with a formula E_TAX / E_SALES and one default deviation row. */
    private static void newRisk(String number, String name) {
        // The picker appends element 1, the divide sign and then element 0, which gives E_TAX /
        // E_SALES. Deviation row 0 spans from minus infinity to 0.02 at level 1.
        Commands.start("open tctrc_risk_number", "set number " + number, "set name " + name,
                "click elementpond", "select 1", "return", "click divide", "click elementpond", "select 0", "return",
                "set offset 1 0", "set range -∞ 0", "set minborder 1 0", "set rangemax 0.02 0", "set maxborder 1 0",
                "set rlevel 1 0");
    }

    @Test
    public void buildsFormulaGroupsAndScoresAndSaves() {
        newRisk("R100", "税负异常");
        assertEquals("E_TAX / E_SALES ", Host.current().getModel().getValue("json"));
        assertEquals("应纳税额 / 销售额 ", Host.current().getModel().getValue("jsonname"));
        // No script step sets caltype 1 or the score 90 on row 0.
        assertEquals("1", Host.current().getModel().getValue("caltype"));
        assertEquals(0, new java.math.BigDecimal("90").compareTo((java.math.BigDecimal) Host.current().getModel().getValue("riskscore", 0)));

        // This adds a second group named 分公司偏差 for org 1 of the selector, covering 0 to plus
        // infinity at level 2. Its score is row 3 of the score dialog, picked by clicking
        // riskscore.
        Commands.run("click addpianchamenu", "set pianchaname 分公司偏差", "click selectorgbtn", "select 1", "return",
                "set offset 1 0", "set range 0 0", "set minborder 2 0", "set rangemax +∞ 0", "set maxborder 1 0",
                "set rlevel 2 0", "click riskscore", "select 3", "click btnok");
        assertEquals("100002", Host.current().getModel().getValue("orgs"));
        String out = Commands.run("op save");
        assertTrue(out, out.contains("success: true"));

        // The saved bill holds both groups as entry rows. The added group is row 1 and keeps its
        // own name, org and the picked score of 65.
        DynamicObject saved = Store.get().find("tctrc_risk_number", Host.current().getModel().getDataEntity().getPkValue());
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
        DynamicObject group = saved.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("分公司偏差", group.getString("pianchaname1"));
        assertEquals("100002", group.getString("orgs1"));
        assertEquals("65", group.getBigDecimal("riskscore").stripTrailingZeros().toPlainString());
    }

    @Test
    public void refusesMissingNameAndRepeatedNumber() {
        newRisk("R101", "税负异常");
        // An empty name is refused first. Once the name is restored, the number R001 is refused
        // because a stored risk already uses it.
        Commands.run("set name \"\"");
        assertTrue(Commands.run("op save").contains("名称不能为空"));
        Commands.run("set name 税负异常", "set number R001");
        assertTrue(Commands.run("op save").contains("编号不能重复。"));
    }

    @Test
    public void refusesOverlappingAndReversedRanges() {
        newRisk("R102", "税负异常");
        // Row 1 runs from 0.01 to 0.05 and so overlaps row 0, which ends at 0.02.
        Commands.run("newrow entryentity", "set offset 1 1", "set range 0.01 1", "set minborder 1 1", "set rangemax 0.05 1",
                "set maxborder 1 1", "set rlevel 2 1");
        assertTrue(Commands.run("op save").contains("偏差范围输入的范围不能交叉或重复"));
        // With these border values a shared end at 0.02 is still refused as an overlap. The same
        // start is accepted once row 1's minborder goes back to 1, so the check reads the border
        // codes and not only the numbers.
        Commands.run("set range 0.02 1", "set minborder 2 1", "set maxborder 2 0");
        assertTrue(Commands.run("op save").contains("偏差范围输入的范围不能交叉或重复"));
        // A start of 0.06 lies above the row's 0.05 maximum, so the reversed-range message appears
        // instead of the overlap one.
        Commands.run("set range 0.06 1");
        assertTrue(Commands.run("op save").contains("“偏差最小值”不能大于“偏差最大值”"));
        Commands.run("set range 0.02 1", "set minborder 1 1");
        assertTrue(Commands.run("op save").contains("success: true"));
    }

    @Test
    public void refusesEmptyAndBrokenFormulas() {
        newRisk("R103", "税负异常");
        // This adds a second group from 0.02 upward, so the ranges stay valid and only the formula
        // decides the later saves.
        Commands.run("click addpianchamenu", "click selectorgbtn", "select 1", "return", "set offset 1 0", "set range 0.02 0",
                "set minborder 2 0", "set rangemax +∞ 0", "set maxborder 1 0", "set rlevel 2 0");
        // Clearing the formula empties the json text, so save asks for at least one element.
        Commands.run("click clr");
        assertEquals("", Host.current().getModel().getValue("json"));
        assertTrue(Commands.run("op save").contains("请在风险表达式内配置至少一个税务元素"));
        // An element followed by a trailing plus is refused as a broken expression. Appending a
        // second element makes the formula valid.
        Commands.run("click elementpond", "select 0", "return", "click plus");
        assertTrue(Commands.run("op save").contains("请检查表达式。"));
        Commands.run("click elementpond", "select 1", "return");
        assertTrue(Commands.run("op save").contains("success: true"));
        // the refused save left each group with its own rows
        assertEquals(2, Store.get().find("tctrc_risk_number", Host.current().getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void addsAndDeletesDeviationGroups() {
        // a deleted group leaves the list box, also where the group shown next has the same name
        newRisk("R104", "税负异常");
        // The first added group keeps the default name 偏差1. The second is renamed to the same text
        // and then deleted, so one 偏差1 remains and item 1 is active.
        String out = Commands.run("click addpianchamenu", "click addpianchamenu", "set pianchaname 偏差1", "click delpianchamenu",
                "show listboxap1");
        assertTrue(out, out.contains("listboxap1 {items=[0:默认偏差, 1:偏差1], active=1}"));

        // a risk stored with eleven groups: a new group takes the id after the largest
        DynamicObject risk = Store.get().find("tctrc_risk_number", 1001L);
        // Rows with itemid 1 to 10 join stored risk 1001's default group, so 10 is the largest id.
        for (int i = 1; i <= 10; i++) {
            DynamicObject row = risk.getDynamicObjectCollection("entryentity").addNew();
            row.set("itemid", String.valueOf(i));
            row.set("pianchaname1", "偏差" + i);
            row.set("orgs1", "100002");
        }
        Store.get().save(risk);
        // Reopening the risk from the list loads the stored groups. The new group then gets id 11
        // and is named 偏差11.
        out = Commands.run("list tctrc_risk_definition", "link number 0", "click addpianchamenu", "show listboxap1");
        assertTrue(out, out.contains(", 11:偏差11]"));
    }
}
