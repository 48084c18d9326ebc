/*
 * Blocks reimbursement bills whose loan write-off currencies differ from their receiving
 * currencies, when the company enables the isiscxk parameter. validate gathers the currency ids
 * from the write-off entry and from accountentry into one set. It reports an error when that set
 * holds more than one id. The write-off entry key is chosen per bill and held in the entryName
 * field between steps.
 */
package kd.fi.er.validator;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class LoanAndAccountCurrencyUniqueValidator extends AbstractValidator {
    /**
     * Set for each bill before it is used; as instance state, it holds the key of the last bill
     * checked.
     */
    private String entryName;

    @Override
    public void validate() {
        //循环单据校验
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject company = bill.getDynamicObject("company");
            // A missing company adds an error for this bill; later bills in the batch are still checked.
            if (company == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErReimburseBaseBillEdit_0", "fi-er-formplugin"));
                continue;
            }
            if (!isNeedValidate(bill)) {
                continue;
            }
            String name = bill.getDataEntityType().getName();
            // Daily and public reimbursement bills keep write-offs in writeoffmoney; every other
            // bill type uses clearloanentry.
            if (ErEntityTypeUtils.isDailyReimburseBill(name) || ErEntityTypeUtils.isPublicReimburseBill(name)) {
                entryName = "writeoffmoney";
            } else {
                entryName = "clearloanentry";
            }
            // 1.冲销借款分录的借款币种
            Set<Long> loanCurrency = bill.getDynamicObjectCollection(entryName).stream()
                    .map(loanEntry -> ErCommonUtils.getPk(loanEntry.getDynamicObject("loancurrency")))
                    .collect(Collectors.toSet());
            // 2.收款分录的收款币种
            Set<Long> accountCurrency = bill.getDynamicObjectCollection("accountentry").stream()
                    .map(accountEntry -> ErCommonUtils.getPk(accountEntry.getDynamicObject("accountcurrency")))
                    .collect(Collectors.toSet());
            // 3.合并以上两个集合
            Set<Long> set = new HashSet<>();
            set.addAll(loanCurrency);
            set.addAll(accountCurrency);
            // 如果集合大小大于1，说明币种不一致，提示错误信息
            if (set.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("与星空集成，收款币种与冲销借款币种需一致，请修改后再提交。", "LoanAndAccountCurrencyUniqueValidator_0", "fi-er-opplugin"));
            }
        }
    }

    private boolean isNeedValidate(DynamicObject bill) {
        //公司启用星空集成参数时才校验
        DynamicObject company = bill.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);

        Object isiscxk = ErCommonUtils.getEMParameter(companyId, "isiscxk");

        // Only the exact String "1" enables the check; a missing parameter, any other value or a
        // value of another type returns false.
        if ("1".equals(isiscxk)) {
            return true;
        }
        return false;
    }
}
