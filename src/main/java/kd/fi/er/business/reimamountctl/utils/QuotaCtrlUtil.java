/*
 * Fills a quota check with the expense item's quota control and the control currency.
 */
package kd.fi.er.business.reimamountctl.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

public class QuotaCtrlUtil {

    /** Loads the expense item (er_expenseitemedit) and takes its quota control, reimburseamountctl. */
    public static void genQuotaExpItem(QuotaAmountBO quotaAmountBO, Long expenseItemId) {
        DynamicObject expenseItem = BusinessDataServiceHelper.loadSingle(expenseItemId, "er_expenseitemedit");
        quotaAmountBO.setExpenseItemId(expenseItemId);
        quotaAmountBO.setQuotaCtlType(expenseItem == null ? null : expenseItem.getString("reimburseamountctl"));
    }

    /** The control currency parameter "2" controls in the local currency, any other in the expense's own. */
    public static void genQuotaCurrency(QuotaAmountBO quotaAmountBO, String ctlCurrency, Long currencyId, Long localCurrencyId) {
        quotaAmountBO.setCurrencyId("2".equals(ctlCurrency) ? localCurrencyId : currencyId);
    }
}
