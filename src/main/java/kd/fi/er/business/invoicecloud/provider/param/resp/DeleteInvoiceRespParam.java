/*
 * The invoice cloud's answer to releasing a billing-pool record's invoice.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

public class DeleteInvoiceRespParam extends BaseRespParam {
}
