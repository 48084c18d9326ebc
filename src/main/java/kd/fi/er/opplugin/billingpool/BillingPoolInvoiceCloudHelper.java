/*
 * Used by both the delete and invalidate plugins to remove the relation between a bill pool record
 * and its invoices through the invoice switch service.
 */
package kd.fi.er.opplugin.billingpool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.utils.ErCommonUtils;

final class BillingPoolInvoiceCloudHelper {

    /** 私有构造函数,防止实例化工具类 */
    private BillingPoolInvoiceCloudHelper() {
    }

    /**
     * 解绑发票云和发票关联关系
     * @param pool 票夹记录
     * @param fireKey 事件key
     * @param pluginName 插件名称
     * @throws Exception 解绑失败抛出异常
     */
    static void unbindInvoiceCloud (DynamicObject pool, String fireKey, String pluginName) throws Exception {
        DynamicObject costCompany = pool.getDynamicObject("costcompany");
        Map<String, Object> param = new HashMap<>();
        // The cost company's key, the operation type and the caller's plugin name go in the
        // request alongside the pool record itself.
        param.put("costCompanyId", ErCommonUtils.getPk(costCompany));
        param.put("fireKey", fireKey);
        param.put("pluginName", pluginName);
        DeleteInvoiceRespParam response = InvoiceSwitchService.getInstanceService().deleteRelationBetweenInvoiceAndBill(pool, param);
        // A response not marked successful becomes a KDBizException carrying the service's
        // description, which both callers wrap again.
        if (!response.isSuccess()) {
            throw new KDBizException("update status fail:" + response.getDescription());
        }
    }
}
