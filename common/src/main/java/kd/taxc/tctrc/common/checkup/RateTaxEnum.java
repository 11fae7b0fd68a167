/*
 * Lists the two tax burden rate check items; getName resolves each display name through
 * MultiLangEnumBridge on every call instead of keeping a fixed string.
 */
package kd.taxc.tctrc.common.checkup;

import kd.taxc.tctrc.common.enums.MultiLangEnumBridge;

/**
 * 税负率检测项目
 */
public enum RateTaxEnum {
    /** 增值税税负率 */
    ZZS_CHINESE(new MultiLangEnumBridge("增值税税负率", "RateTaxEnum_0", "taxc-tctrc-common")),
    /** 企业所得税税负率 */
    QYSDS_CHINESE(new MultiLangEnumBridge("企业所得税税负率", "RateTaxEnum_1", "taxc-tctrc-common"));

    private final MultiLangEnumBridge name;

    RateTaxEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
