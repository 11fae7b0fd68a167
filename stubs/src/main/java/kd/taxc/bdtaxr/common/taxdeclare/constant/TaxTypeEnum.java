// Stand-in for the base tax module's declared tax types: the app that declares each and the
// template types of its declaration forms.
package kd.taxc.bdtaxr.common.taxdeclare.constant;

public enum TaxTypeEnum {
    ZZS("tcvat", "zzsybnsr", "zzsxgmnsr"),
    QYSDS_YJ("tccit_yj", "qysdsjb"),
    QYSDS_HJ("tccit_hj", "qysdsnb");

    private final String appId;
    private final String[] templates;

    TaxTypeEnum(String appId, String... templates) {
        this.appId = appId;
        this.templates = templates;
    }

    /** The tax type declared by the app, or null. */
    public static TaxTypeEnum valueOfAppId(String appId) {
        for (TaxTypeEnum type : values()) {
            if (type.appId.equals(appId)) {
                return type;
            }
        }
        return null;
    }

    public String[] getTemplates() {
        return templates.clone();
    }
}
