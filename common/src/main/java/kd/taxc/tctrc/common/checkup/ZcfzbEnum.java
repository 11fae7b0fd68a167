/*
 * Lists balance sheet check items, each naming the report item whose closing balance fills that
 * row, with the display name resolved on each getName call. Declaration order is the row order, so
 * adding or moving a constant shifts every later row.
 */
package kd.taxc.tctrc.common.checkup;

import kd.taxc.tctrc.common.enums.MultiLangEnumBridge;

/**
 * 资产负债表检测项目，按行顺序。每行取资产负债表（tdm_finance_zcfzb）同名报表项目的期末余额
 */
public enum ZcfzbEnum {
    /** 资产总计 */
    ZCZJ(new MultiLangEnumBridge("资产总计", "ZcfzbEnum_0", "taxc-tctrc-common")),
    /** 应收账款 */
    YSZK(new MultiLangEnumBridge("应收账款", "ZcfzbEnum_1", "taxc-tctrc-common")),
    /** 预付款项 */
    YFKX(new MultiLangEnumBridge("预付款项", "ZcfzbEnum_2", "taxc-tctrc-common")),
    /** 固定资产 */
    GDZC(new MultiLangEnumBridge("固定资产", "ZcfzbEnum_3", "taxc-tctrc-common")),
    /** 无形资产 */
    WXZC(new MultiLangEnumBridge("无形资产", "ZcfzbEnum_4", "taxc-tctrc-common")),
    /** 使用权资产 */
    SYQZC(new MultiLangEnumBridge("使用权资产", "ZcfzbEnum_5", "taxc-tctrc-common")),
    /** 长期股权投资 */
    CQGQTZ(new MultiLangEnumBridge("长期股权投资", "ZcfzbEnum_6", "taxc-tctrc-common")),
    /** 递延所得税资产 */
    DYSDSZC(new MultiLangEnumBridge("递延所得税资产", "ZcfzbEnum_7", "taxc-tctrc-common")),
    /** 负债合计 */
    FZHJ(new MultiLangEnumBridge("负债合计", "ZcfzbEnum_8", "taxc-tctrc-common")),
    /** 应付账款 */
    YFZK(new MultiLangEnumBridge("应付账款", "ZcfzbEnum_9", "taxc-tctrc-common")),
    /** 预收款项 */
    YSKX(new MultiLangEnumBridge("预收款项", "ZcfzbEnum_10", "taxc-tctrc-common")),
    /** 应付职工薪酬 */
    YFZGXC(new MultiLangEnumBridge("应付职工薪酬", "ZcfzbEnum_11", "taxc-tctrc-common")),
    /** 应交税费 */
    YJSF(new MultiLangEnumBridge("应交税费", "ZcfzbEnum_12", "taxc-tctrc-common")),
    /** 所有者权益（或股东权益）合计 */
    SYZQYHJ(new MultiLangEnumBridge("所有者权益（或股东权益）合计", "ZcfzbEnum_13", "taxc-tctrc-common"));

    /**
     * Holds the bridge, not a string, so no text is fixed when the enum is loaded.
     */
    private final MultiLangEnumBridge name;

    ZcfzbEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
