/*
 * Lists profit statement check items, each with a display name resolved on every getName call. The
 * row numbers in the class comment follow declaration order. Inserting, removing or reordering a
 * constant therefore shifts every later row and breaks the sums 0=1+2, 3=4+5 and 6=7+8+9+10.
 */
package kd.taxc.tctrc.common.checkup;

import kd.taxc.tctrc.common.enums.MultiLangEnumBridge;

/**
 * 损益表（利润表）检测项目，按行顺序。行号即利润表插件汇总所用的行：
 * 0=1+2，3=4+5，6=7+8+9+10，其余行取利润表（tdm_finance_lrb）同名报表项目的本年累计金额
 */
public enum SybEnum {
    /** 收入总额：营业收入+营业外收入 */
    INCOME_TOTAL(new MultiLangEnumBridge("收入总额", "SybEnum_0", "taxc-tctrc-common")),
    /** 营业收入 */
    YYSR(new MultiLangEnumBridge("营业收入", "SybEnum_1", "taxc-tctrc-common")),
    /** 营业外收入 */
    YYWSR(new MultiLangEnumBridge("营业外收入", "SybEnum_2", "taxc-tctrc-common")),
    /** 成本总额：营业成本+营业外支出 */
    COST_TOTAL(new MultiLangEnumBridge("成本总额", "SybEnum_3", "taxc-tctrc-common")),
    /** 营业成本 */
    YYCB(new MultiLangEnumBridge("营业成本", "SybEnum_4", "taxc-tctrc-common")),
    /** 营业外支出 */
    YYWZC(new MultiLangEnumBridge("营业外支出", "SybEnum_5", "taxc-tctrc-common")),
    /** 期间费用：销售、管理、研发、财务费用之和 */
    QJFY(new MultiLangEnumBridge("期间费用", "SybEnum_6", "taxc-tctrc-common")),
    /** 销售费用 */
    XSFY(new MultiLangEnumBridge("销售费用", "SybEnum_7", "taxc-tctrc-common")),
    /** 管理费用 */
    GLFY(new MultiLangEnumBridge("管理费用", "SybEnum_8", "taxc-tctrc-common")),
    /** 研发费用 */
    YFFY(new MultiLangEnumBridge("研发费用", "SybEnum_9", "taxc-tctrc-common")),
    /** 财务费用 */
    CWFY(new MultiLangEnumBridge("财务费用", "SybEnum_10", "taxc-tctrc-common")),
    /** 投资收益 */
    TZSY(new MultiLangEnumBridge("投资收益", "SybEnum_11", "taxc-tctrc-common")),
    /** 利润总额 */
    LRZE(new MultiLangEnumBridge("利润总额", "SybEnum_12", "taxc-tctrc-common")),
    /** 所得税费用 */
    SDSFY(new MultiLangEnumBridge("所得税费用", "SybEnum_13", "taxc-tctrc-common")),
    /** 净利润 */
    JLR(new MultiLangEnumBridge("净利润", "SybEnum_14", "taxc-tctrc-common"));

    /**
     * Only the bridge is kept; the text is looked up again on each getName call.
     */
    private final MultiLangEnumBridge name;

    SybEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
