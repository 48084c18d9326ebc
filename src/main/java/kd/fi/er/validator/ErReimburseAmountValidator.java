/*
 * Validates quota adjustment bills by refusing a changed quota that falls below what has already
 * been reimbursed. Only bills whose source bill type is er_reimctl_modify and whose company
 * enables reimbursement control are checked. For each of these, it fills a QuotaAmountBO with the
 * company, the employee or department, the expense item, the currency and the applicable bill
 * lists, then asks QuotaCtrlModeFactory for a control mode. That mode's getReimedAmount is called
 * once for each period that the expense item's control method defines: twelve months, one year, a
 * range from January to date, or four quarters. Each shortfall appends a localized reason, and all
 * reasons follow one header naming year, owner, item and currency in a single fatal error per
 * bill.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

public class ErReimburseAmountValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(ErReimburseAmountValidator.class);

    @Override
    public void validate() {
        //循环单据校验
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            //只有额度调整单判断已用
            String srcType = (String) dynamicObject.get("wbsrcbilltype");
            // Bills from any other source type pass without any check.
            if (!"er_reimctl_modify".equals(srcType)) {
                log.info("只有额度调整单需要校验已用");
                continue;
            }
            //公司 取参数
            DynamicObject company = dynamicObject.getDynamicObject("company");
            boolean isEnable = SystemParamterUtil.isEnableReimburseControlByCompany(ErCommonUtils.getPk(company));
            // For a company without reimbursement control enabled, the bill is skipped here, so it
            // never gets an error from this validator.
            if (!isEnable) {
                log.info("公司:" + company.getPkValue() + "没启用额度控制.");
                continue;
            }
            DynamicObject employee = dynamicObject.getDynamicObject("employee");
            DynamicObject deptDO = dynamicObject.getDynamicObject("dept");
            DynamicObject expenseitem = dynamicObject.getDynamicObject("expenseitem");
            DynamicObject currency = dynamicObject.getDynamicObject("currency");
            QuotaAmountBO reimAmountBO = new QuotaAmountBO();
            reimAmountBO.setCompanyId(ErCommonUtils.getPk(company));
            // Both parameters are cast to String and then split below, so a null value fails at
            // split.
            String empCltBill = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "empquotaapplicablebill");
            String deptCltBill = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "deptquotaapplicablebill");
            // Splits on an ASCII comma, a full-width comma or an enumeration comma and drops
            // blanks, so "x, y，z、" yields [x, y, z].
            List<String> empCltList = Arrays.stream(empCltBill.split("[,，、]"))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty()).collect(Collectors.toList());
            List<String> deptCltList = Arrays.stream(deptCltBill.split("[,，、]"))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty()).collect(Collectors.toList());
            reimAmountBO.setDeptCtlBill(deptCltList);
            reimAmountBO.setEmpCtlBill(empCltList);
            // Expense item and currency settings are written into the BO before the factory
            // receives it.
            QuotaCtrlUtil.genQuotaExpItem(reimAmountBO, ErCommonUtils.getPk(expenseitem));
            String dateyear = dynamicObject.getString("dateyear");//登记年
            // dateyear must be numeric text; parseInt throws NumberFormatException otherwise,
            // which aborts the whole validation.
            int year = Integer.parseInt(dateyear);//登记年
            String amountType = dynamicObject.getString("amounttype");
            String message = null;//校验错误信息，校验不通过时添加。
            // An amounttype of "1" controls the employee's quota in the person control currency;
            // any other value controls the department in the department control currency. Both
            // branches pass the bill currency twice to genQuotaCurrency.
            if (StringUtils.equals(amountType, "1")) {//个人
                reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(employee));
                String personCtlCurrency = SystemParamterUtil.getPersonCtlCurrency(ErCommonUtils.getPk(company));//个人控制币种
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtlCurrency, ErCommonUtils.getPk(currency), ErCommonUtils.getPk(currency));
                // Header text for a failure; it is emitted only when at least one period fails.
                message = String.format(ResManager.loadKDString("%1$s年，职员%2$s在%3$s，费用项目为%4$s，币种为%5$s的报销额度记录", "ErReimburseAmountValidator_0", "fi-er-opplugin"), year, employee.getString("name"), company.getString("name"), expenseitem.getString("name"), currency.getString("name"));
            } else {//部门
                reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(deptDO));
                String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(ErCommonUtils.getPk(company));
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, ErCommonUtils.getPk(currency), ErCommonUtils.getPk(currency));
                message = String.format(ResManager.loadKDString("%1$s年，%2$s-%3$s，费用项目为%4$s，币种为%5$s的报销额度记录", "ErReimburseAmountValidator_1", "fi-er-opplugin"), year, company.getString("name"), deptDO.getString("name"), expenseitem.getString("name"), currency.getString("name"));
            }
            StringBuilder sb = new StringBuilder();
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
            // With no control mode, the bill gets a non-fatal error and all period checks are
            // skipped.
            if (quotaCtrlMode == null) {//无控制方式时校验不通过
                addErrorMessage(dataEntity,ResManager.loadKDString("费用项目的额度控制为无控制，审核不通过。", "ErReimburseAmountValidator_2", "fi-er-opplugin"));
            } else {
                //按费用项目的控制方式进行已用校验
                String reimburseCtlMethod = expenseitem.getString("reimburseamountctlmethod");
                //每月
                if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue().equals(reimburseCtlMethod)) {
                    String monthPrefix = "month";
                    // Each month N reads field monthN, sets the happen date to that YearMonth and
                    // compares the quota with the amount already used; for example, month3 = 500
                    // with 620 used makes March fail.
                    for (int i = 1; i <= 12; i++) {
                        // 获取修改后的需求额度
                        BigDecimal monthAmount = dynamicObject.getBigDecimal(monthPrefix + i);
                        YearMonth yearMonth = YearMonth.of(year, i);
                        reimAmountBO.setHappenDate(yearMonth);
                        // 查询已占用单据进行校验
                        BigDecimal reimbursedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO);
                        // Equal amounts pass; only a quota strictly below the used amount fails.
                        if (monthAmount.compareTo(reimbursedAmount) < 0) {
                            String sign = currency.getString("sign");
                            int amtprecision = currency.getInt("amtprecision");
                            // Amounts are rounded half-up to the currency precision and prefixed
                            // with its sign for display only; the comparison above used the
                            // unrounded values.
                            String monthAmountSign = sign + monthAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                            String reimbursedAmountSign = sign + reimbursedAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                            log.info(String.format("按月控制(%d月)的额度修改失败，原因: 修改后的额度(%s)小于已报销的金额(%s)", i, monthAmountSign, reimbursedAmountSign));
                            sb.append(String.format(ResManager.loadKDString("按月控制(%1$s月)的额度修改失败，原因: 修改后的额度(%2$s)小于已报销的金额(%3$s)。", "ErReimburseAmountValidator_3", "fi-er-opplugin"), i, monthAmountSign, reimbursedAmountSign));
                        }
                    }
                    if (sb.length() > 0 && sb.lastIndexOf("；") > 0) {
                        sb = sb.deleteCharAt(sb.lastIndexOf("；")).append('。');
                    }
                }


                // 每年和累计
                if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue().equals(reimburseCtlMethod)
                        || ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue().equals(reimburseCtlMethod)
                ) {
                    // Both methods query one range starting on January 1 of the registered year;
                    // only the end date and the quota total differ between them.
                    BigDecimal changedAmount = BigDecimal.ZERO;
                    YearMonth yearMonth = YearMonth.of(year, Month.DECEMBER);
                    String monthPrefix = "month";
                    LocalDate startHappenDate = LocalDate.of(yearMonth.getYear(), 1, 1);
                    if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue().equals(reimburseCtlMethod)) {
                        // 获取修改后的需求额度
                        changedAmount = dynamicObject.getBigDecimal("totalamount");
                    } else if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue().equals(reimburseCtlMethod)) {
                        // 如果修改的不是当年，就默认到12月
                        Month currentMonth = LocalDate.now().getMonth();
                        // In the current year, the range ends at today's month; any other year
                        // uses December, so all twelve months count. For example, in May of the
                        // current year, month1 to month5 are summed and compared with use from Jan
                        // 1 to May 31.
                        if (yearMonth.getYear() != Year.now().getValue()) {
                            currentMonth = Month.DECEMBER;
                        }
                        yearMonth = YearMonth.of(year, currentMonth);
                        for (int i = 1; i <= currentMonth.getValue(); i++) {
                            // 获取修改后的需求额度
                            changedAmount = changedAmount.add(dynamicObject.getBigDecimal(monthPrefix + i));
                        }
                    }
                    // For yearly control, yearMonth stays December, which gives the range Jan 1 to
                    // Dec 31 compared against totalamount.
                    LocalDate endHappenDate = yearMonth.atEndOfMonth();
                    reimAmountBO.setHappenDatePeriod(new LocalDate[]{startHappenDate, endHappenDate});
                    // 查询已报销单据进行校验
                    // 已用大于修改后的需求额度时校验不通过。
                    BigDecimal reimbursedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO);
                    String sign = currency.getString("sign");
                    int amtprecision = currency.getInt("amtprecision");
                    String amountSign = sign + changedAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                    String reimbursedAmountSign = sign + reimbursedAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                    // The method is checked again so that each of yearly and cumulative produces
                    // its own message; equal amounts pass.
                    if (changedAmount.compareTo(reimbursedAmount) < 0 && ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue().equals(reimburseCtlMethod)) {
                        log.info(String.format("按年控制的额度修改失败，原因: 修改后的额度(%1$s)小于已报销的金额(%2$s)", amountSign, reimbursedAmountSign));
                        sb.append(String.format(ResManager.loadKDString("按年控制的额度修改失败，原因： 修改后的额度(%1$s)小于已报销的金额(%2$s)。", "ErReimburseAmountValidator_4", "fi-er-opplugin"), amountSign, reimbursedAmountSign));
                    } else if (changedAmount.compareTo(reimbursedAmount) < 0 && ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue().equals(reimburseCtlMethod)) {
                        log.info(String.format("累计控制的额度修改失败，原因: 1月至%1$s月修改后的额度(%2$s)小于已报销的金额(%3$s)。", yearMonth.getMonth().getValue(), amountSign, reimbursedAmountSign));
                        sb.append(String.format(ResManager.loadKDString("累计控制的额度修改失败，原因：1月至%1$s月修改后的额度“%2$s”小于已报销的金额“%3$s”。", "ErReimburseAmountValidator_5", "fi-er-opplugin"), yearMonth.getMonth().getValue(), amountSign, reimbursedAmountSign));
                    }
                }


                //按季
                if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue().equals(reimburseCtlMethod)) {
                    String quarterPrefix = "quarter";
                    // Quarters compare fields quarter1 to quarter4 against use between the start
                    // and end dates that getQuarterPeriod returns for that year and quarter.
                    for (int i = 1; i <= 4; i++) {
                        // 获取修改后的需求额度
                        BigDecimal quarterAmount = dynamicObject.getBigDecimal(quarterPrefix + i);
                        Map<String, LocalDate> quarterPeriod = ErCommonUtils.getQuarterPeriod(year, i);
                        reimAmountBO.setHappenDatePeriod(new LocalDate[]{quarterPeriod.get("start"), quarterPeriod.get("end")});
                        // 查询已报销单据进行校验
                        // 按季，当季已用大于修改后的需求额度 校验不通过。
                        BigDecimal reimbursedAmount = quotaCtrlMode.getReimedAmount(reimAmountBO);
                        if (quarterAmount.compareTo(reimbursedAmount) < 0) {
                            String sign = currency.getString("sign");
                            int amtprecision = currency.getInt("amtprecision");
                            String amountSign = sign + quarterAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                            String reimbursedAmountSign = sign + reimbursedAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                            log.info(String.format("按季控制(第%1d季度)的额度修改失败，原因: 修改后的额度(%2$s)小于已报销的金额(%3$s) ", i, amountSign, reimbursedAmountSign));
                            sb.append(String.format(ResManager.loadKDString("按季控制（季度%1$d）的额度修改失败，原因：修改后的额度（%2$s）小于已报销的金额（%3$s）。", "ErReimburseAmountValidator_6", "fi-er-opplugin"), i, amountSign, reimbursedAmountSign));
                        }
                    }
                    if (sb.length() > 0 && sb.lastIndexOf("；") > 0) {
                        sb = sb.deleteCharAt(sb.lastIndexOf("；")).append('。');
                    }
                }
                // One fatal message per bill: the header, a space, then every collected reason in
                // order. The space is inserted first so that the header lands in front of it.
                if (sb.length() > 0) {
                    addFatalErrorMessage(dataEntity, sb.insert(0, ' ').insert(0, message).toString());
                }
            }
        }
    }
}
