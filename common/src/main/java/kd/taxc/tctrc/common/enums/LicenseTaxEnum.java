/*
 * Lists the applications whose license is checked, each with an application id and a license
 * category code; for the single constant both are "tctrc".
 */
package kd.taxc.tctrc.common.enums;

/**
 * 需要校验许可的应用
 */
public enum LicenseTaxEnum {
    /** 税务风险控制 */
    TCTRC("tctrc", "tctrc");

    private final String appid;
    private final String categoryCode;

    LicenseTaxEnum(String appid, String categoryCode) {
        this.appid = appid;
        this.categoryCode = categoryCode;
    }

    public String getAppid() {
        return appid;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    /**
     * 按应用id查找，未知应用返回null
     */
    public static LicenseTaxEnum getEnumInstanceByAppid(String appid) {
        // The match is case-sensitive, and a null appid finds nothing because equals is called on
        // the stored id.
        for (LicenseTaxEnum item : values()) {
            if (item.appid.equals(appid)) {
                return item;
            }
        }
        return null;
    }
}
