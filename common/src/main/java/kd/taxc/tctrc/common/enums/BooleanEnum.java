/*
 * Maps yes and no to the stored text codes "1" and "0"; compare stored data with getCode, not with
 * the enum name.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 是否枚举：勾选字段与启用状态存储的编码
 */
public enum BooleanEnum {
    /** 是 */
    YES("1"),
    /** 否 */
    NO("0");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
