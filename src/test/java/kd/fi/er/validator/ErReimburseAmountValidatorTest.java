/*
 * Tests ErReimburseAmountValidator (J6) through the operation runner: quota adjustment bills whose
 * monthly, quarterly, yearly or accumulated quota falls below the amounts already reimbursed (the
 * er_reimexpense_report rows, also written by saving a daily bill through DataSyncPlugin).
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.er.JobTestSupport;

public class ErReimburseAmountValidatorTest extends JobTestSupport {

    /**
     * Never reset, so report row ids keep rising from 9000 across every row call in the class and
     * stay unique within one load.
     */
    private static int rowId = 9000;

    /** Orgs, users, depts, currencies, expense items 31-37, parameters of companies 1 (control on) and 2 (off). */
    private static void loadRecords(String rows, String bills, String more) {
        // %s fills enablereimctl, and the closing brace ends the company record. The bill-type
        // lists use a full-width comma. Employee quotas cover daily and public bills, department
        // quotas only daily ones.
        String param = ",enablereimctl:%s,empquotaapplicablebill:'er_dailyreimbursebill，er_publicreimbursebill',"
                + "deptquotaapplicablebill:'er_dailyreimbursebill'}";
        // The trailing comma each row and bill helper leaves is stripped before the array closes.
        // Item 37 has no name or control fields.
        load("{bos_org:[{id:1,name:'华南公司'}],bos_user:[{id:11,name:'张三'}],bos_adminorg:[{id:21,name:'财务部'}],"
                + "bos_currency:[{id:1,name:'人民币',sign:'¥',amtprecision:2}],"
                + "er_expenseitemedit:[" + item(31, "差旅费", 1, 1) + item(32, "办公费", 2, 1) + item(33, "会议费", 3, 1) + item(34, "培训费", 4, 1)
                + item(35, "招待费", 1, 2) + item(36, "通讯费", 1, 0) + "{id:37}],er_companyparam:[{id:801,company:1" + String.format(param, true)
                + ",{id:802,company:2" + String.format(param, false) + "],er_reimexpense_report:[" + rows.replaceAll(",$", "")
                + "],er_reimburseamount:[" + bills.replaceAll(",$", "") + "]" + more + "}");
    }

    private static String item(long id, String name, int method, int ctl) {
        // Method and control are stored as string codes, and the trailing comma lets items be
        // concatenated.
        return String.format("{id:%d,name:'%s',reimburseamountctlmethod:'%d',reimburseamountctl:'%d'},", id, name, method, ctl);
    }

    /** A report row of company 1, a daily bill, employee 11, dept 21, currency 1; extra fields override these. */
    private static String row(long item, String date, String amount, String extra) {
        // Each call takes the next row id.
        return String.format("{id:%d,billtype:'er_dailyreimbursebill',company:1,employee:11,dept:21,currency:1,"
                + "expenseitem:%d,happendate:'%s',amount:%s%s},", rowId++, item, date, amount, extra.isEmpty() ? "" : "," + extra);
    }

    /** A quota adjustment bill of employee 11 / dept 21 in currency 1 for 2025; quotas like "month3:500.00". */
    private static String bill(long id, String src, long company, long item, int amountType, String quotas) {
        // The quotas text is spliced in as the last fields. Amount type 1 gives the employee form
        // of the message; the department test uses 2.
        return String.format("{id:%d,wbsrcbilltype:'%s',company:{entity:'bos_org',id:%d},employee:{entity:'bos_user',id:11},"
                + "dept:{entity:'bos_adminorg',id:21},expenseitem:{entity:'er_expenseitemedit',id:%d},"
                + "currency:{entity:'bos_currency',id:1},dateyear:'2025',amounttype:'%d',%s},", id, src, company, item, amountType, quotas);
    }

    /** The header of a failure of employee 11's quota of the item. */
    private static String head(String item) {
        // The header ends with a space before the failure text.
        return "2025年，职员张三在华南公司，费用项目为" + item + "，币种为人民币的报销额度记录 ";
    }

    private static String bill(long id, long item, String quotas) {
        // Shorthand for a company 1 modification bill with amount type 1.
        return bill(id, "er_reimctl_modify", 1, item, 1, quotas);
    }

    /** Audits the bills; the errors have the level, bills and texts given, the other bills pass. */
    private static void audit(Object[] ids, ErrorLevel level, Object[] failed, String... texts) throws ReflectiveOperationException {
        // The validator is the fifth argument and no plugin is given.
        OperationResult result = run("er_reimburseamount", "audit", "audit", "", "kd.fi.er.validator.ErReimburseAmountValidator", ids);
        // Errors are matched in order against the failed ids.
        assertEquals(Arrays.asList(failed), Arrays.asList(result.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue).toArray()));
        // Texts are checked by position, so their order must follow the errors; each one is also
        // checked for the given level.
        for (int i = 0; i < texts.length; i++) {
            assertEquals(level, result.getAllErrorInfo().get(i).getLevel());
            assertEquals(texts[i], result.getAllErrorInfo().get(i).getMessage());
        }
        // The bills that pass must keep the order they were given in.
        assertEquals(Arrays.asList(Arrays.stream(ids).filter(id -> !Arrays.asList(failed).contains(id)).toArray()), result.getSuccessPkIds());
    }

    @Test
    public void monthlyQuotaBelowUsedIsRefusedCountingOnlyMatchingRows() throws Exception {
        String daily = ",er_dailyreimbursebill:[{id:1001,company:{entity:'bos_org',id:1},applier:{entity:'bos_user',id:11},"
                + "dept:{entity:'bos_adminorg',id:21},expenseentryentity:[{id:10011,expenseitem:{entity:'er_expenseitemedit',id:31},"
                + "entrycurrency:{entity:'bos_currency',id:1},happendate:'2025-03-10',expenseamount:300.00}]}]";
        // For March, only the 200.00 public bill counts, including its 18:00 time on the 31st. The
        // trip bill, employee 12, currency 2, item 37, company 2 and the 2024 row are all left
        // out. The 100.00 on April 1 falls in month 4 alone.
        String rows = row(31, "2025-03-31 18:00:00", "200.00", "billtype:'er_publicreimbursebill'") + row(31, "2025-04-01", "100.00", "")
                + row(31, "2025-03-05", "1000.00", "billtype:'er_tripreimbursebill'") + row(31, "2025-03-05", "1000.00", "employee:12")
                + row(31, "2025-03-05", "1000.00", "currency:2") + row(37, "2025-03-05", "1000.00", "")
                + row(31, "2025-03-05", "1000.00", "company:2") + row(31, "2024-03-05", "1000.00", "");
        loadRecords(rows, bill(2001, 31, "month3:499.99,month4:100.00") + bill(2002, 31, "month3:500.00,month4:100.00"), daily);
        // Saving daily bill 1001 writes a 300.00 March report row, bringing March to 500.00.
        assertEquals(true, run("er_dailyreimbursebill", "save", "save", "kd.fi.er.opplugin.web.DataSyncPlugin", "", 1001L).isSuccess());

        // 499.99 below 500.00 refuses bill 2001, while 500.00 passes, as do both April quotas of
        // 100.00.
        audit(new Object[]{2001L, 2002L}, ErrorLevel.FatalError, new Object[]{2001L}, head("差旅费")
                + "按月控制(3月)的额度修改失败，原因: 修改后的额度(¥499.99)小于已报销的金额(¥500.00)。");
    }

    @Test
    public void quarterlyYearlyAndAccumulatedQuotasCompareTheirOwnPeriods() throws Exception {
        // For item 32, quarterly, Q1 is 100+200 = 300 with the 2024 row left out, and Q2 is 50.
        // For item 33, yearly, 400+600 = 1000 with the 2026 row left out. For item 34,
        // accumulated, 300+700 = 1000.
        String rows = row(32, "2025-01-01", "100.00", "") + row(32, "2025-03-31 18:00:00", "200.00", "") + row(32, "2025-04-01", "50.00", "")
                + row(32, "2024-12-31", "999.00", "") + row(33, "2025-01-01", "400.00", "") + row(33, "2025-12-31 18:00:00", "600.00", "")
                + row(33, "2026-01-01", "500.00", "") + row(34, "2025-02-10", "300.00", "") + row(34, "2025-12-31", "700.00", "");
        loadRecords(rows, bill(2101, 32, "quarter1:299.99,quarter2:50.00") + bill(2102, 32, "quarter1:300.00,quarter2:50.00")
                + bill(2103, 33, "totalamount:999.99") + bill(2104, 33, "totalamount:1000.00")
                + bill(2105, 34, "month1:500.00,month12:499.99") + bill(2106, 34, "month1:500.00,month12:500.00"), "");

        // The accumulated quota is the sum of the months, so 500.00+499.99 = 999.99 fails while
        // 500.00+500.00 passes. Each period's message has its own punctuation, which must match
        // exactly.
        audit(new Object[]{2101L, 2102L, 2103L, 2104L, 2105L, 2106L}, ErrorLevel.FatalError, new Object[]{2101L, 2103L, 2105L},
                head("办公费") + "按季控制（季度1）的额度修改失败，原因：修改后的额度（¥299.99）小于已报销的金额（¥300.00）。",
                head("会议费") + "按年控制的额度修改失败，原因： 修改后的额度(¥999.99)小于已报销的金额(¥1000.00)。",
                head("培训费") + "累计控制的额度修改失败，原因：1月至12月修改后的额度“¥999.99”小于已报销的金额“¥1000.00”。");
    }

    @Test
    public void departmentQuotaSumsTheDeptOverTheDeptBillTypes() throws Exception {
        // Item 35 is under department control. Employees 11 and 12 of dept 21 add up to 500. The
        // public bill is left out because department quotas cover only daily bills, and dept 22 is
        // left out too.
        String rows = row(35, "2025-03-05", "300.00", "") + row(35, "2025-03-06", "200.00", "employee:12")
                + row(35, "2025-03-07", "1000.00", "billtype:'er_publicreimbursebill'") + row(35, "2025-03-08", "700.00", "dept:22");
        loadRecords(rows, bill(2201, "er_reimctl_modify", 1, 35, 2, "month3:499.99") + bill(2202, "er_reimctl_modify", 1, 35, 2, "month3:500.00"), "");

        // The department message names company and department instead of the employee.
        audit(new Object[]{2201L, 2202L}, ErrorLevel.FatalError, new Object[]{2201L}, "2025年，华南公司-财务部，费用项目为招待费，"
                + "币种为人民币的报销额度记录 按月控制(3月)的额度修改失败，原因: 修改后的额度(¥499.99)小于已报销的金额(¥500.00)。");
    }

    @Test
    public void itemWithoutQuotaControlIsRefusedWhileUncontrolledCompanyAndOtherSourcePass() throws Exception {
        // Item 36 has no control, so bill 2301 is refused whatever was used. Bill 2302 passes
        // because company 2 has control off, and bill 2303 passes because its source is
        // er_reimctl_init, even though each has 300.00 used against a 0.00 quota.
        String rows = row(36, "2025-03-05", "300.00", "") + row(31, "2025-03-05", "300.00", "") + row(31, "2025-03-05", "300.00", "company:2");
        loadRecords(rows, bill(2301, 36, "month3:0.00") + bill(2302, "er_reimctl_modify", 2, 31, 1, "month3:0.00")
                + bill(2303, "er_reimctl_init", 1, 31, 1, "month3:0.00"), "");

        // This refusal has level Error, not FatalError.
        audit(new Object[]{2301L, 2302L, 2303L}, ErrorLevel.Error, new Object[]{2301L}, "费用项目的额度控制为无控制，审核不通过。");
    }
}
