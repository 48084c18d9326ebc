/*
 * Where an invoice came from.
 */
package kd.fi.er.business.invoicecloud.v2;

/**
 * Each constant carries a string code. equalsFrom matches a code against it exactly and
 * case-sensitively, and a null code matches none.
 */
public enum InvoiceFrom {
    /** 发票云 */
    InvoiceCloud("1"),
    /** 邮件 */
    Email("2");

    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean equalsFrom(String from) {
        return value.equals(from);
    }
}
