// Stand-in for the base tax module's declared tax types with their base tax codes.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareTaxType {
    ZZS("1"),
    QYSDS("3");

    private final String baseTaxCode;

    DeclareTaxType(String baseTaxCode) {
        this.baseTaxCode = baseTaxCode;
    }

    public String getBaseTaxCode() {
        return baseTaxCode;
    }
}
