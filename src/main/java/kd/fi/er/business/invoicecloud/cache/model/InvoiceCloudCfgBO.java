/*
 * An org's invoice cloud configuration: tax numbers and firm names, each joined by "=".
 */
package kd.fi.er.business.invoicecloud.cache.model;

public class InvoiceCloudCfgBO {

    private final String taxRegnum;
    private final String firmname;

    public InvoiceCloudCfgBO(String taxRegnum, String firmname) {
        this.taxRegnum = taxRegnum;
        this.firmname = firmname;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public String getFirmname() {
        return firmname;
    }
}
