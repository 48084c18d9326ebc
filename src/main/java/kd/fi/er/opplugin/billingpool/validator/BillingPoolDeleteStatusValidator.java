/*
 * Refuses to delete a billing-pool record that a bill already uses, that is one with rows in its
 * voucherentity.
 */
package kd.fi.er.opplugin.billingpool.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 票夹删除状态校验
 */
public class BillingPoolDeleteStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject pool = dataEntity.getDataEntity();
            if (!pool.getDynamicObjectCollection("voucherentity").isEmpty()) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票夹记录%s已被单据使用，不能删除。",
                        "BillingPoolDeleteStatusValidator_0", "fi-er-opplugin"), pool.getString("billno")));
            }
        }
    }
}
