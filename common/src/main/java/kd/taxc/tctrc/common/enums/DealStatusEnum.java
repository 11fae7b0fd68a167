/*
 * Pairs each handling status with its stored text code and a localized label. getName loads the
 * label in the current language on each call, so it follows language changes, while getCode is the
 * value to compare with stored data.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险结果处理状态（tctrc_risk_run_result.status）
 */
public enum DealStatusEnum {
    /** 待处理 */
    TO_DO("0", new MultiLangEnumBridge("待处理", "DealStatusEnum_0", "taxc-tctrc-common")),
    /** 已处理 */
    DONE("1", new MultiLangEnumBridge("已处理", "DealStatusEnum_1", "taxc-tctrc-common")),
    /** 转交中 */
    CHANING("2", new MultiLangEnumBridge("转交中", "DealStatusEnum_2", "taxc-tctrc-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    DealStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }
}
