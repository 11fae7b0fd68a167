/*
 * Maps each risk definition type key to the form that edits that type and to a localized title,
 * which getTitle loads in the current language on every call.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险类型：键为风险定义"risktype"的值，对应风险定义表单
 */
public enum RiskTypeEnum {
    /** 数值型 */
    NUMBER("1", "tctrc_risk_number", new MultiLangEnumBridge("数值型风险", "RiskTypeEnum_0", "taxc-tctrc-common")),
    /** 抽查型 */
    SAMPLING("2", "tctrc_risk_sampling", new MultiLangEnumBridge("抽查型风险", "RiskTypeEnum_1", "taxc-tctrc-common")),
    /** 要素核对型 */
    VERIFY("3", "tctrc_element_verify", new MultiLangEnumBridge("要素核对型风险", "RiskTypeEnum_2", "taxc-tctrc-common"));

    private final String key;
    private final String formid;
    private final MultiLangEnumBridge title;

    RiskTypeEnum(String key, String formid, MultiLangEnumBridge title) {
        this.key = key;
        this.formid = formid;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getFormid() {
        return formid;
    }

    public String getTitle() {
        return title.loadKDString();
    }

    /**
     * 按键查找，未知键返回null
     */
    public static RiskTypeEnum getEnumByKey(String key) {
        // For example, key "2" resolves to SAMPLING and form tctrc_risk_sampling. Null or unknown
        // keys return null, so check the result before calling getFormid.
        for (RiskTypeEnum item : values()) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }
}
