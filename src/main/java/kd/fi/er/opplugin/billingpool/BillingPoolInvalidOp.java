/*
 * Runs after the bill pool invalidate operation and releases each invalidated record's link in the
 * invoice cloud. All fields are loaded beforehand, so costcompany and the key are present. Unlike
 * deletion, it registers no validator and leaves email invoice scans untouched.
 */
package kd.fi.er.opplugin.billingpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 票夹作废操作插件
 *
 */
public class BillingPoolInvalidOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(BillingPoolInvalidOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 将所有字段都冗余到数据包中，以便与后面更新状态
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The first failure ends the loop with a KDBizException, so records after it are not
        // unbound.
        for (DynamicObject dataEntity : dataEntities) {
            try {
                BillingPoolInvoiceCloudHelper.unbindInvoiceCloud(dataEntity, (String) this.operateMeta.get("type"), this.getPluginName());
            } catch (Exception exception) {
                throw new KDBizException("update status fail:" + ThrowableHelper.toString(exception));
            }
        }
    }
}
