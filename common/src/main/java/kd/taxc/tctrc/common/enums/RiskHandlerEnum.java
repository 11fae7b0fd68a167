/*
 * Pairs each way of handling a risk result with a code and the id of the form opened for it.
 * Lookup by code is a linear, case-sensitive scan.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险结果处理方式：编码为操作"donothing"之后的部分（历史为工具栏项），对应打开的处理表单
 */
public enum RiskHandlerEnum {
    /** 正常 */
    NORMAL("normal", "tctrc_risk_normal"),
    /** 风险 */
    RISK("risk", "tctrc_risk_risk"),
    /** 转交 */
    TRANSMIT("transmit", "tctrc_risk_transmit"),
    /** 处理指引 */
    GUIDE("guide", "tctrc_risk_guide"),
    /** 处理历史 */
    HISTORY("history", "tctrc_handle_riskresult");

    private final String code;
    private final String formId;

    RiskHandlerEnum(String code, String formId) {
        this.code = code;
        this.formId = formId;
    }

    public String getCode() {
        return code;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * 按编码查找，未知编码返回null
     */
    public static RiskHandlerEnum getEnumByCode(String code) {
        // For example, "guide" resolves to GUIDE and form tctrc_risk_guide. A null or unknown code
        // yields null, so callers must check the result before calling getFormId.
        for (RiskHandlerEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
