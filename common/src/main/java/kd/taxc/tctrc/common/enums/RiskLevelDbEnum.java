/*
 * Holds the preset risk level id for no risk, as text, for comparing with stored level ids.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险等级（tctrc_risk_level）的预置id
 */
public enum RiskLevelDbEnum {
    /** 无风险 */
    NO_RISK("5");

    private final String code;

    RiskLevelDbEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
