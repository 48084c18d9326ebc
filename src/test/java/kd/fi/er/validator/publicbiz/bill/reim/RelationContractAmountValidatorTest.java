/*
 * Tests RelationContractAmountValidator (J8) through the operation runner: a bill's expense total
 * may not exceed its contracts' reimbursable total, nor its receipt total their unpaid total,
 * beyond the SafeAccentryDiffRange tail, in original (er010 "1") or local currency amounts.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.JobTestSupport;

public class RelationContractAmountValidatorTest extends JobTestSupport {

    private static final String ORI_EXP = "报销金额（原币）不能大于关联合同可报销金额（原币）合计，请修改后再提交。";
    private static final String EXP = "报销金额不能大于关联合同可报销金额合计，请修改后再提交。";

    /**
     * Shared counter giving every entry row a distinct id. It is never reset, so a bill string
     * built once and loaded twice keeps the same row ids.
     */
    private static int rowId = 90000;

    /** Company 1 writes off in original currency, company 2 in local; one er_stdconfig setting. */
    private static void loadBills(String key, String value, String... bills) {
        load("{er_companyparam:[{id:801,company:1,er010:'1'},{id:802,company:2,er010:'2'}],er_stdconfig:[{id:811,key:'" + key
                + "',value:'" + value + "'}],er_publicreimbursebill:[" + String.join(",", bills) + "]}");
    }

    /** A bill (company 0: none) with expense, contract and account rows; amounts original then local. */
    private static String bill(long id, long company, boolean framework, String exps, String contracts, String accounts) {
        // Company 0 leaves the company field out entirely. The third test shows such a bill
        // refused with the missing-company text.
        return "{id:" + id + (company == 0 ? "" : ",company:{entity:'bos_org',id:" + company + "}") + ",frameworkcontract:" + framework
                + ",expenseentryentity:[" + exps + "],contractentry:[" + contracts + "],accountentry:[" + accounts + "]}";
    }

    /**
     * The columns are the original and local expense, then the original and local proxy amount.
     * The second test shows the proxy amount deducted only when ReimbursementRelatedContractAmount
     * is 2.
     */
    private static String exp(double ori, double local, double proxy, double localProxy) {
        return row("expenseamount,currexpenseamount,proxyamt,curproxyamt", ori, local, proxy, localProxy);
    }

    private static String con(double can, double localCan, double notPay, double localNotPay) {
        return row("contractcanamount,contractcurrcanamount,oricontractnotpayamount,contractnotpayamount", can, localCan, notPay, localNotPay);
    }

    private static String acc(double ori, double local) {
        return row("orireceiveamount,receiveamount", ori, local);
    }

    private static String row(String fields, double... values) {
        StringBuilder row = new StringBuilder("{id:").append(rowId++);
        String[] keys = fields.split(",");
        for (int k = 0; k < keys.length; k++) {
            // setScale(2) has no rounding mode, so a value with more than two decimals would throw
            // ArithmeticException. 500 becomes 500.00 and 400.05 stays 400.05, written as a bare
            // JSON number.
            row.append(',').append(keys[k]).append(':').append(BigDecimal.valueOf(values[k]).setScale(2));
        }
        return row.append('}').toString();
    }

    /** Submits the bills; the errors name the bills and texts given, the others pass. */
    private static void submit(Object[] ids, Object[] refused, String... texts) throws ReflectiveOperationException {
        OperationResult result = run("er_publicreimbursebill", "submit", "submit", "", "kd.fi.er.validator.publicbiz.bill.reim.RelationContractAmountValidator", ids);
        // Errors are compared in order, so a bill refused on both expense and receipt is listed
        // twice in refused, with the expense text first.
        assertEquals(Arrays.asList(refused), Arrays.asList(result.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue).toArray()));
        assertEquals(Arrays.asList(texts), Arrays.asList(result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).toArray()));
        // The successful ids must be the submitted ids minus the refused ones, in submission
        // order.
        assertEquals(Arrays.asList(Arrays.stream(ids).filter(id -> !Arrays.asList(refused).contains(id)).toArray()), result.getSuccessPkIds());
    }

    @Test
    public void totalsBeyondTheTailAreRefusedInOriginalOrLocalAmountsByCompany() throws Exception {
        // Bill 1 is checked in original currency: expenses 500 + 400.05 = 900.05 against contracts
        // 450 + 450 = 900 exceed by 0.05, which is within the tail, and so does receipt 900.05
        // against unpaid 900. Its local amounts, 9000 against 2, are ignored. Bill 2 exceeds by
        // 0.06 and is refused twice. Bills 3 and 4 mirror bills 1 and 2 in local amounts for
        // company 2.
        loadBills("SafeAccentryDiffRange", "0.05",
                bill(1, 1, false, exp(500, 9000, 0, 0) + "," + exp(400.05, 0, 0, 0), con(450, 1, 450, 1) + "," + con(450, 1, 450, 1), acc(900.05, 9000)),
                bill(2, 1, false, exp(900.06, 1, 0, 0), con(900, 1, 900, 1), acc(900.06, 1)),
                bill(3, 2, false, exp(9000, 500, 0, 0) + "," + exp(0, 400.05, 0, 0), con(1, 450, 1, 450) + "," + con(1, 450, 1, 450), acc(9000, 900.05)),
                bill(4, 2, false, exp(1, 900.06, 0, 0), con(1, 900, 1, 900), acc(1, 900.06)));
        submit(new Object[]{1L, 2L, 3L, 4L}, new Object[]{2L, 2L, 4L, 4L}, ORI_EXP, "收款金额（原币）不能大于关联合同未付金额（原币）合计，请修改后再提交。",
                EXP, "收款金额不能大于关联合同未付金额合计，请修改后再提交。");
    }

    @Test
    public void proxyAmountsAreDeductedOnlyWhenTheSettingIsTwo() throws Exception {
        // Under setting 2, bill 1 nets 1000 - 100 = 900 in original and bill 2 nets 900 in local,
        // so both pass, while bill 3 nets 950 and is refused. Under setting 1 nothing is deducted
        // and all three exceed 900. No bill has account rows, so only expense texts appear.
        String[] bills = {bill(1, 1, false, exp(1000, 1000, 100, 0), con(900, 900, 900, 900), ""),
            bill(2, 2, false, exp(1000, 1000, 0, 100), con(900, 900, 900, 900), ""),
            bill(3, 1, false, exp(1000, 1000, 50, 50), con(900, 900, 900, 900), "")};
        loadBills("ReimbursementRelatedContractAmount", "2", bills);
        submit(new Object[]{1L, 2L, 3L}, new Object[]{3L}, ORI_EXP);
        loadBills("ReimbursementRelatedContractAmount", "1", bills);
        submit(new Object[]{1L, 2L, 3L}, new Object[]{1L, 2L, 3L}, ORI_EXP, EXP, ORI_EXP);
    }

    @Test
    public void frameworkContractsBillsWithoutContractsAndTheTaxCheckSwitchSkipTheCheck() throws Exception {
        String over = exp(1000, 1000, 0, 0);
        // Bill 1 exceeds but is a framework contract bill, bill 2 has no contract rows, bill 3 has
        // no company, and bill 4 is a plain 1000 against 900.
        String[] bills = {bill(1, 1, true, over, con(900, 900, 900, 900), acc(1000, 1000)), bill(2, 1, false, over, "", ""),
            bill(3, 0, false, over, con(900, 900, 900, 900), ""), bill(4, 1, false, over, con(900, 900, 900, 900), "")};
        loadBills("SafeAccentryDiffRange", "0.05", bills);
        // The missing company gives its own text in place of the amount check.
        submit(new Object[]{1L, 2L, 3L, 4L}, new Object[]{3L, 4L}, "申请人公司为空，请联系管理员设置。", ORI_EXP);
        loadBills("ContractTaxAmountCheck", "false", bills);
        // With ContractTaxAmountCheck false, bill 4, refused above, passes, so the switch turns
        // the check off.
        submit(new Object[]{1L, 4L}, new Object[0]);
    }
}
