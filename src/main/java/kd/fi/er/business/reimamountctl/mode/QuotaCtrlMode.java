/*
 * A way of controlling quotas, by employee or by department. It sums what is already reimbursed
 * from the expense report rows that SyncReimburseExpense keeps.
 */
package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.task.report.SyncReimburseExpense;

public class QuotaCtrlMode {

    private final boolean byEmployee;

    QuotaCtrlMode(boolean byEmployee) {
        this.byEmployee = byEmployee;
    }

    /**
     * The amounts reimbursed by the owner in the company, for the expense item and currency, on
     * the bill types the quota applies to, in the date period or else the month of the BO.
     */
    public BigDecimal getReimedAmount(QuotaAmountBO quotaAmountBO) {
        List<String> billTypes = byEmployee ? quotaAmountBO.getEmpCtlBill() : quotaAmountBO.getDeptCtlBill();
        LocalDate[] period = quotaAmountBO.getHappenDatePeriod();
        if (period == null) {
            period = new LocalDate[]{quotaAmountBO.getHappenDate().atDay(1), quotaAmountBO.getHappenDate().atEndOfMonth()};
        }
        QFilter[] filters = {
            new QFilter("company", "=", quotaAmountBO.getCompanyId()),
            new QFilter(byEmployee ? "employee" : "dept", "=", quotaAmountBO.getUserOrDeptId()),
            new QFilter("expenseitem", "=", quotaAmountBO.getExpenseItemId()),
            new QFilter("currency", "=", quotaAmountBO.getCurrencyId()),
            new QFilter("billtype", "in", billTypes),
            new QFilter("happendate", ">=", period[0]),
            new QFilter("happendate", "<", period[1].plusDays(1))};
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : BusinessDataServiceHelper.load(SyncReimburseExpense.REPORT_ENTITY, "amount", filters)) {
            amount = amount.add(row.getBigDecimal("amount"));
        }
        return amount;
    }
}
