// Stand-in for the base tax module's map of declaration table types to template types.
package kd.taxc.bdtaxr.common.enums;

public enum TableTypeMapTemplateTypeEnum {
    /** 财产和行为税 (property and behaviour taxes) */
    CCXWS("ccxws");

    private final String tableType;

    TableTypeMapTemplateTypeEnum(String tableType) {
        this.tableType = tableType;
    }

    public String getTableType() {
        return tableType;
    }
}
