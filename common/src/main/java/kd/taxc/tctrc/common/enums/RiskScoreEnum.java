/*
 * Maps each score analysis dimension code to the field selected on the analysis page and to the
 * matching field on the tax entity.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 风险得分分析维度：编码为分析页"dimension"的值，元数据标识为该维度选择字段，查询字段为其在税务主体上的字段
 */
public enum RiskScoreEnum {
    /** 组织 */
    ORG("1", "org", "orgid"),
    /** 税务机关地区 */
    TAXCAREA("2", "taxcarea", "taxcarea"),
    /** 行业 */
    HANGYE("3", "hangye", "hangye");

    private final String code;
    private final String metaId;
    private final String queryField;

    RiskScoreEnum(String code, String metaId, String queryField) {
        this.code = code;
        this.metaId = metaId;
        this.queryField = queryField;
    }

    public String getCode() {
        return code;
    }

    public String getMetaId() {
        return metaId;
    }

    public String getQueryField() {
        return queryField;
    }

    /**
     * 按编码查找，未知编码返回null
     */
    public static RiskScoreEnum getEnumByCode(String code) {
        // For example, "2" resolves to TAXCAREA, whose meta id and query field are both taxcarea.
        // A null or unknown code returns null.
        for (RiskScoreEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
