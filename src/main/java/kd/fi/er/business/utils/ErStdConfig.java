/*
 * The expense module's key/value settings, one er_stdconfig record (key, value) a setting.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ErStdConfig {

    /** The setting's value, or null when it is not set. */
    public static String get(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter("key", "=", key).toArray());
        return config == null ? null : config.getString("value");
    }

    /** "2": the proxy amounts are deducted before the expense totals are compared with contracts. */
    public static String getReimbursementRelatedContractAmount() {
        return get("ReimbursementRelatedContractAmount");
    }

    /** The tail tolerance of amount comparisons, zero when unset. */
    public static BigDecimal getSafeAccentryDiffRange() {
        String range = get("SafeAccentryDiffRange");
        return StringUtils.isBlank(range) ? BigDecimal.ZERO : new BigDecimal(range.trim());
    }

    /** Attachments bound to the bill but not to an invoice are pushed to and read back from the cloud. */
    public static boolean isSyncUnboundAttach() {
        return "true".equals(get("SyncUnboundAttach"));
    }

    /** How the write-back amount of an invoice is computed: 1 (default), 2 or 3. */
    public static int getPostBackTeype() {
        String type = get("PostBackType");
        return StringUtils.isBlank(type) ? 1 : Integer.parseInt(type.trim());
    }

    /** The plug-in (by simple class name) is listed in the comma-separated InvoiceLogClass setting. */
    public static boolean isInvoiceLogClassAllowed(String simpleClassName) {
        String classes = get("InvoiceLogClass");
        return classes != null && Arrays.asList(classes.split(",")).contains(simpleClassName);
    }
}
