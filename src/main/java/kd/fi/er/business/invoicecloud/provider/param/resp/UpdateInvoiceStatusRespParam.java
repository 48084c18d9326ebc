/*
 * The invoice cloud's answer to an invoice status update.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

public class UpdateInvoiceStatusRespParam extends BaseRespParam {
}
