/*
 * What a quota check asks about: whose quota (an employee or a department) in which company, for
 * which expense item and currency, on which bill types, in which month or date period.
 */
package kd.fi.er.business.reimamountctl.model;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

public class QuotaAmountBO {

    private Long companyId;
    private Long userOrDeptId;
    private Long expenseItemId;
    /** The expense item's quota control: "1" by employee, "2" by department, anything else none. */
    private String quotaCtlType;
    private Long currencyId;
    private List<String> empCtlBill;
    private List<String> deptCtlBill;
    private YearMonth happenDate;
    private LocalDate[] happenDatePeriod;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public void setUserOrDeptId(Long userOrDeptId) {
        this.userOrDeptId = userOrDeptId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public String getQuotaCtlType() {
        return quotaCtlType;
    }

    public void setQuotaCtlType(String quotaCtlType) {
        this.quotaCtlType = quotaCtlType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public List<String> getEmpCtlBill() {
        return empCtlBill;
    }

    public void setEmpCtlBill(List<String> empCtlBill) {
        this.empCtlBill = empCtlBill;
    }

    public List<String> getDeptCtlBill() {
        return deptCtlBill;
    }

    public void setDeptCtlBill(List<String> deptCtlBill) {
        this.deptCtlBill = deptCtlBill;
    }

    public YearMonth getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(YearMonth happenDate) {
        this.happenDate = happenDate;
    }

    public LocalDate[] getHappenDatePeriod() {
        return happenDatePeriod;
    }

    public void setHappenDatePeriod(LocalDate[] happenDatePeriod) {
        this.happenDatePeriod = happenDatePeriod;
    }
}
