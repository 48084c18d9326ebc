/*
 * An org's invoice cloud configuration, its er_invoicecloudcfg record (org, enable, taxregnum and
 * firmname, several companies joined by "=").
 */
package kd.fi.er.business.invoicecloud.kingdee;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

public class KingdeeInvoiceCloudConfig {

    public static boolean isEnabled(Long orgId) {
        DynamicObject config = load(orgId);
        return config != null && config.getBoolean("enable");
    }

    /** The org's tax numbers, or null when it has none. */
    public static String getTaxRegNum(Long orgId) {
        DynamicObject config = load(orgId);
        return config == null || StringUtils.isBlank(config.getString("taxregnum")) ? null : config.getString("taxregnum");
    }

    public static InvoiceCloudCfgBO getConfig(Long orgId) {
        DynamicObject config = load(orgId);
        return new InvoiceCloudCfgBO(config.getString("taxregnum"), config.getString("firmname"));
    }

    private static DynamicObject load(Long orgId) {
        return QueryServiceHelper.queryOne("er_invoicecloudcfg", "enable,taxregnum,firmname", new QFilter("org", "=", orgId).toArray());
    }
}
