/*
 * Tests LoanAndAccountCurrencyUniqueValidator (J7) through the operation runner: with the company
 * parameter isiscxk "1" a bill's write-off currencies (writeoffmoney for daily and public bills,
 * clearloanentry for the others) must equal its receiving currencies (accountentry).
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.JobTestSupport;

public class LoanAndAccountCurrencyUniqueValidatorTest extends JobTestSupport {

    private static final String DIFFER = "与星空集成，收款币种与冲销借款币种需一致，请修改后再提交。";

    /** Companies 1 (isiscxk "1"), 2 ("0") and 3 (no parameter) and the bills of the entity. */
    private static void loadBills(String entity, String... bills) {
        load("{er_companyparam:[{id:801,company:1,isiscxk:'1'},{id:802,company:2,isiscxk:'0'}]," + entity + ":[" + String.join(",", bills) + "]}");
    }

    /** A bill of the company (0: none) with the currencies of its writeoffmoney, clearloanentry and accountentry rows. */
    private static String bill(long id, long company, long writeoff, long clearloan, long account) {
        return "{id:" + id + (company == 0 ? "" : ",company:{entity:'bos_org',id:" + company + "}") + ",writeoffmoney:[{id:" + id
                + "1,loancurrency:{entity:'bos_currency',id:" + writeoff + "}}],clearloanentry:[{id:" + id + "2,loancurrency:{entity:"
                + "'bos_currency',id:" + clearloan + "}}],accountentry:[{id:" + id + "3,accountcurrency:{entity:'bos_currency',id:" + account + "}}]}";
    }

    /** Submits the bills; the errors name the bills and texts given, the others pass. */
    private static void submit(String entity, Object[] ids, Object[] refused, String... texts) throws ReflectiveOperationException {
        OperationResult result = run(entity, "submit", "submit", "", "kd.fi.er.validator.LoanAndAccountCurrencyUniqueValidator", ids);
        assertEquals(Arrays.asList(refused), Arrays.asList(result.getAllErrorInfo().stream().map(OperateErrorInfo::getPkValue).toArray()));
        assertEquals(Arrays.asList(texts), Arrays.asList(result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).toArray()));
        assertEquals(Arrays.asList(Arrays.stream(ids).filter(id -> !Arrays.asList(refused).contains(id)).toArray()), result.getSuccessPkIds());
    }

    @Test
    public void dailyBillWritingOffAnotherCurrencyIsRefused() throws Exception {
        loadBills("er_dailyreimbursebill", bill(1, 1, 2, 1, 1), bill(2, 1, 1, 2, 1));
        submit("er_dailyreimbursebill", new Object[]{1L, 2L}, new Object[]{1L}, DIFFER);
    }

    @Test
    public void publicBillsCheckWriteoffmoneyAndOtherTypesClearloanentry() throws Exception {
        loadBills("er_publicreimbursebill", bill(1, 1, 2, 1, 1), bill(2, 1, 1, 2, 1));
        submit("er_publicreimbursebill", new Object[]{1L, 2L}, new Object[]{1L}, DIFFER);
        loadBills("er_tripreimbursebill", bill(1, 1, 1, 2, 1), bill(2, 1, 2, 1, 1));
        submit("er_tripreimbursebill", new Object[]{1L, 2L}, new Object[]{1L}, DIFFER);
    }

    @Test
    public void companyWithoutIsiscxkOneIsNotChecked() throws Exception {
        loadBills("er_dailyreimbursebill", bill(1, 2, 2, 2, 1), bill(2, 3, 2, 2, 1));
        submit("er_dailyreimbursebill", new Object[]{1L, 2L}, new Object[0]);
    }

    @Test
    public void billWithoutCompanyIsRefusedAndTheRestOfTheBatchIsChecked() throws Exception {
        loadBills("er_dailyreimbursebill", bill(1, 1, 2, 2, 1), bill(2, 0, 1, 1, 1), bill(3, 1, 2, 2, 1));
        submit("er_dailyreimbursebill", new Object[]{1L, 2L, 3L}, new Object[]{1L, 2L, 3L}, DIFFER, "申请人公司为空，请联系管理员设置。", DIFFER);
    }
}
