/*
 * Maps the stored text codes "1" and "0" to localized exist and not-exist labels, and can also
 * return the opposite label for a code. Lookups scan both constants and call equals on the stored
 * code, so unknown and null codes yield null rather than throwing.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 存在性枚举：抽查/要素核对结果记录（tctrc_result_records.exist）的编码
 */
public enum ExistEnum {
    /** 存在 */
    EXIST("1", new MultiLangEnumBridge("存在", "ExistEnum_0", "taxc-tctrc-common")),
    /** 不存在 */
    NOT_EXIST("0", new MultiLangEnumBridge("不存在", "ExistEnum_1", "taxc-tctrc-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    ExistEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    /**
     * 编码对应的名称，未知编码返回null
     */
    public static String getName(String code) {
        ExistEnum item = getEnumByCode(code);
        return item == null ? null : item.name.loadKDString();
    }

    /**
     * 编码对应的相反名称（"1"得到"不存在"），用于无风险等级；未知编码返回null
     */
    public static String getReverseName(String code) {
        // For example, "0" resolves to NOT_EXIST, the swap picks EXIST, and the localized "存在"
        // label is returned.
        ExistEnum item = getEnumByCode(code);
        if (item == null) {
            return null;
        }
        return (item == EXIST ? NOT_EXIST : EXIST).name.loadKDString();
    }

    private static ExistEnum getEnumByCode(String code) {
        for (ExistEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
