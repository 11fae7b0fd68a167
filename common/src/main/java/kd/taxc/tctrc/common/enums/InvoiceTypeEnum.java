/*
 * Maps each invoice data source entity id to a fixed comma-separated list of invoice type numbers.
 */
package kd.taxc.tctrc.common.enums;

/**
 * 发票数据源与发票类型（bd_invoicetype.number）的对应关系，供抽查项发票类型F7过滤
 */
public enum InvoiceTypeEnum {
    /** 进项发票 */
    INPUT("tdm_input_invoice", "01,03,04,08,10,11,14,15"),
    /** 销项发票 */
    OUTPUT("tdm_output_invoice", "01,03,04,08,10,11,15");

    private final String entityId;
    private final String invoiceTypes;

    InvoiceTypeEnum(String entityId, String invoiceTypes) {
        this.entityId = entityId;
        this.invoiceTypes = invoiceTypes;
    }

    /**
     * 数据源实体对应的发票类型编码（逗号分隔）。不是发票数据源时返回空串，调用方直接split
     */
    public static String getEnumByEntityId(String entityId) {
        for (InvoiceTypeEnum item : values()) {
            if (item.entityId.equals(entityId)) {
                return item.invoiceTypes;
            }
        }
        // A null or unmatched entity id gets the empty string here. Splitting it yields one empty
        // element, not an empty array, so a split-based filter receives a single "" value.
        return "";
    }
}
