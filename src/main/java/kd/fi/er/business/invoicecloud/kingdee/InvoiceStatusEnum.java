/*
 * The reimbursement status of an invoice in the invoice cloud.
 */
package kd.fi.er.business.invoicecloud.kingdee;

public enum InvoiceStatusEnum {
    /** 未报销 */
    NOT_REIMBURSED("0"),
    /** 报销中 */
    IN_REIMBURSEMENT("1");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
