/*
 * Runs after the bill pool delete operation. For each deleted record it releases the record from
 * the invoice cloud, then detaches the record from email invoice scan records. Every field is
 * loaded into the data packet beforehand, so the later steps can read costcompany, invoicefrom and
 * the key. Any unbind failure aborts with a business exception. The email cleanup only logs its
 * failures. The cleanup clears matching file entry links, resets a scan's status when none of its
 * links remain, and saves all changed scans in one batch.
 */
package kd.fi.er.opplugin.billingpool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.opplugin.billingpool.validator.BillingPoolDeleteStatusValidator;

/**
 * 票夹删除操作插件
 *
 */
public class BillingPoolDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(BillingPoolDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 将所有字段都冗余到数据包中，以便与后面更新状态
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BillingPoolDeleteStatusValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The loop stops at the first unbind failure, so later records are neither unbound nor
        // cleaned up; a cleanup failure is only logged and the loop moves on.
        for (DynamicObject dataEntity : dataEntities) {
            try {
                this.updateInvoiceStatus(dataEntity);
            } catch (Exception exception) {
                throw new KDBizException("update status fail:" + ThrowableHelper.toString(exception));
            }
            // 清理邮件发票关联关系
            try {
                this.clearMailInvoiceRelation(dataEntity);
            } catch (Exception exception) {
                log.error("清理邮件发票关联关系失败, poolId=" + dataEntity.getPkValue(), exception);
            }
        }
    }

    public void updateInvoiceStatus(DynamicObject dataEntity) throws Exception {
        // Passes the operation's type as the fire key along with this plugin's name; a response
        // that is not successful comes back from the helper as a KDBizException.
        BillingPoolInvoiceCloudHelper.unbindInvoiceCloud(dataEntity, (String) this.operateMeta.get("type"), this.getPluginName());
    }

    /**
     * 清理邮件发票关联关系
     * 当票夹记录删除时，将邮件发票分录中的billingpoolid置空
     * 如果发票分录行引用的billingpoolid都空了，且状态为"已进入票夹"，则回退状态为"待进入票夹"
     *
     * @param dataEntity 票夹记录
     */
    private void clearMailInvoiceRelation(DynamicObject dataEntity) {
        // 只处理邮件来源的发票
        String invoiceFrom = dataEntity.getString("invoicefrom");
        if (!InvoiceFrom.Email.equalsFrom(invoiceFrom)) {
            return;
        }

        // 检查邮件发票实体是否存在
        if (!this.isMailInvoiceEntityExists()) {
            // When no form metadata id is found for er_mail_invoice_scan, the load below is
            // skipped.
            return;
        }

        Long poolId = (Long) dataEntity.getPkValue();
        // 查询引用此票夹记录的邮件发票单据
        QFilter filter = new QFilter("invoicefileentry.billingpoolid", "=", poolId);
        // Only the listed fields are loaded, so every field written below must stay in this list
        // to be set and saved.
        DynamicObject[] mailRecords = BusinessDataServiceHelper.load("er_mail_invoice_scan",
                "id,processstatus,invoicefileentry.id,invoicefileentry.billingpoolid,invoicefileentry.updatetime,invoicefileentry.billingpoolno",
                new QFilter[]{filter});

        if (mailRecords == null || mailRecords.length == 0) {
            return;
        }

        List<DynamicObject> recordsToSave = new ArrayList<>();
        for (DynamicObject record : mailRecords) {
            boolean changed = false;
            DynamicObjectCollection fileEntries = record.getDynamicObjectCollection("invoicefileentry");
            for (DynamicObject fileEntry : fileEntries) {
                Long linkedPoolId = fileEntry.getLong("billingpoolid");
                // Only entries that point to this pool are cleared; for example, deleting pool 100
                // from a scan whose entries link to 100 and 200 clears only the first entry.
                if (poolId.equals(linkedPoolId)) {
                    // 置空关联
                    fileEntry.set("billingpoolid", 0L);
                    fileEntry.set("updatetime", new Date());
                    fileEntry.set("billingpoolno", "");
                    changed = true;
                }
            }

            if (changed) {
                // 检查是否所有发票分录行都没有引用票夹记录
                boolean hasOtherPool = false;
                for (DynamicObject fileEntry : fileEntries) {
                    Long otherPoolId = fileEntry.getLong("billingpoolid");
                    // Continuing the example, 200 is still linked, so hasOtherPool is true and the
                    // status is kept; had 100 been the only link, status "3" would drop to "1",
                    // and any other status would stay as it is.
                    if (otherPoolId != null && otherPoolId != 0) {
                        hasOtherPool = true;
                        break;
                    }
                }

                if (!hasOtherPool) {
                    // 所有发票分录行都没有引用票夹记录，回退状态为"待进入票夹"
                    String currentStatus = record.getString("processstatus");
                    if ("3".equals(currentStatus)) {
                        record.set("processstatus", "1");
                    }
                }

                recordsToSave.add(record);
            }
        }

        if (!recordsToSave.isEmpty()) {
            SaveServiceHelper.save(recordsToSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 检查邮件发票实体是否存在
     *
     * @return 存在返回true，否则返回false
     */
    private boolean isMailInvoiceEntityExists() {
        String metaId = MetadataDao.getIdByNumber("er_mail_invoice_scan", MetaCategory.Form);
        return metaId != null && !metaId.isEmpty();
    }
}
