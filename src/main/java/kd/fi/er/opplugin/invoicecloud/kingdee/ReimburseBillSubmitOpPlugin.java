/*
 * The submit of reimbursement bills: their invoices go into reimbursement in the invoice cloud,
 * and back to not reimbursed when the submit rolls back.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;

/**
 * 报销单提交，同步发票状态为报销中
 */
public class ReimburseBillSubmitOpPlugin extends BillOpPlugin {

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.IN_REIMBURSEMENT;
    }

    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return InvoiceStatusEnum.NOT_REIMBURSED;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("提交", "ReimburseBillSubmitOpPlugin_0", "fi-er-opplugin");
    }
}
