/*
 * Tests J3 (BillingPoolSubmitValidator) through the operation runner: a submitted billing-pool
 * record is refused when its key fields repeat a live record (same type, created within the last
 * year, billstatus not H) or an earlier record of the same submit.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.JobTestSupport;

public class BillingPoolSubmitValidatorTest extends JobTestSupport {

    private static final String VALIDATOR = "kd.fi.er.validator.invoicecloud.billingpool.BillingPoolSubmitValidator";
    /**
     * Pool type 71 is an invoice type and 72 is not. Invoice types 81 and 82 are both unique on
     * invoice code and number.
     */
    private static final String TYPES = "er_billpooltype:[{id:71,isinvoice:true},{id:72,isinvoice:false}],"
            + "er_invoicetype:[{id:81,uniquecondition:'invoicecode,invoiceno'},{id:82,uniquecondition:'invoicecode,invoiceno'}],";

    @Test
    public void refusesRecordRepeatingLiveRecord() throws Exception {
        // Record 10 is live, with status C and created 3 days ago, so record 11 with the same code
        // and number is refused. Record 12 differs in number and passes.
        load("{" + TYPES + "er_billingpool:[" + pool(10, 81, "A1", "1", "C", 3) + "," + pool(11, 81, "A1", "1", "A", 0)
                + "," + pool(12, 81, "A1", "2", "A", 0) + "]}");
        OperationResult result = run("er_billingpool", "submit", "submit", "", VALIDATOR, 11L, 12L);
        assertEquals(Collections.singletonList(12L), result.getSuccessPkIds());
        assertEquals(11L, result.getAllErrorInfo().get(0).getPkValue());
        // The refusal message names the unique fields.
        assertTrue(messages(result), messages(result).contains("invoicecode,invoiceno"));
    }

    @Test
    public void passesOverInvalidOldAndOtherTypeRecordsAndRefusesBatchRepeat() throws Exception {
        // Record 20 has status H, record 30 is 400 days old and record 50 has invoice type 82, so
        // none of them block their twins. Records 41 and 42 repeat each other within the same
        // submit.
        load("{" + TYPES + "er_billingpool:[" + pool(20, 81, "A2", "1", "H", 3) + "," + pool(21, 81, "A2", "1", "A", 0)
                + "," + pool(30, 81, "A3", "1", "C", 400) + "," + pool(31, 81, "A3", "1", "A", 0)
                + "," + pool(50, 82, "A5", "1", "C", 3) + "," + pool(51, 81, "A5", "1", "A", 0)
                + "," + pool(41, 81, "A4", "1", "A", 0) + "," + pool(42, 81, "A4", "1", "A", 0) + "]}");
        OperationResult result = run("er_billingpool", "submit", "submit", "", VALIDATOR, 21L, 31L, 51L, 41L, 42L);
        // The first of two repeats in one submit passes and only the later one, 42, is refused.
        assertEquals(Arrays.asList(21L, 31L, 51L, 41L), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(42L, result.getAllErrorInfo().get(0).getPkValue());
    }

    @Test
    public void nonInvoicePoolTypeKeysOnCompanySellerAndNumber() throws Exception {
        // The records are keyed on cost company, seller and number. Record 61 shares cost company
        // 1, seller 5 and number N1 with record 60, so the different code does not save it. Record
        // 62 has seller 6 and passes.
        load("{" + TYPES + "er_billingpool:[" + other(60, 5, "X") + "," + other(61, 5, "Y") + "," + other(62, 6, "X") + "]}");
        OperationResult result = run("er_billingpool", "submit", "submit", "", VALIDATOR, 61L, 62L);
        assertEquals(Collections.singletonList(62L), result.getSuccessPkIds());
        assertEquals(61L, result.getAllErrorInfo().get(0).getPkValue());
        assertTrue(messages(result), messages(result).contains("costcompany,sellerorg,invoiceno"));
    }

    private static String pool(long id, long invoiceType, String code, String no, String status, int daysAgo) {
        // Creation time is daysAgo days and one extra minute before now, so even a 0-day record
        // lies in the past, and 400 days falls outside one year.
        return "{id:" + id + ",billpooltype:{entity:'er_billpooltype',id:71},invoicetype:{entity:'er_invoicetype',id:" + invoiceType
                + "},costcompany:{entity:'bos_org',id:1},invoicecode:'" + code + "',invoiceno:'" + no + "',billstatus:'" + status
                + "',billcreatetime:'" + LocalDateTime.now().minusDays(daysAgo).minusMinutes(1)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "'}";
    }

    /** A record of the non-invoice pool type, sold by the seller, with the invoice code. */
    private static String other(long id, long seller, String code) {
        // The id:71 match hits only the pool type reference. The seller is inserted ahead of the
        // single costcompany field.
        return pool(id, 81, code, "N1", "C", 3).replace("id:71", "id:72")
                .replace("costcompany", "sellerorg:{entity:'bos_org',id:" + seller + "},costcompany");
    }
}
