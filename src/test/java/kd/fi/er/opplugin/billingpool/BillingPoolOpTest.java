/*
 * Tests J1 (BillingPoolDeleteOp with BillingPoolDeleteStatusValidator) and J2
 * (BillingPoolInvalidOp) through the operation runner: the used-record check, the release in the
 * invoice cloud and its failure, and the cleanup of mail invoice scans.
 */
package kd.fi.er.opplugin.billingpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.JobTestSupport;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;

/**
 * Runs the delete and invalid operation plug-ins on records loaded into a fresh store, with the
 * invoice cloud replacement from JobTestSupport answering their release calls. Each test builds
 * pools with pool and mail scans with scan, and where a release is expected first registers the
 * invoice's status in the cloud with hold. It then checks the operation result, the stored
 * records, the cloud's invoices and last requests, and the scan links through assertScan.
 */
public class BillingPoolOpTest extends JobTestSupport {

    private static final String DELETE = "kd.fi.er.opplugin.billingpool.BillingPoolDeleteOp";
    private static final String INVALID = "kd.fi.er.opplugin.billingpool.BillingPoolInvalidOp";

    @Test
    public void deleteReleasesPoolsAndClearsOnlyTheirScanLinks() throws Exception {
        // Pool 400 has a voucherentity row, so it counts as used; scan 91 links pools 100 and 200,
        // and scan 92 links only pool 300.
        load("{er_billingpool:[" + pool(100, "2", "") + "," + pool(200, "2", "") + "," + pool(300, "2", "") + ","
                + pool(400, "2", "{id:4001,relbillid:9,entityid:'er_dailyreimbursebill'}") + "],"
                + "er_mail_invoice_scan:[" + scan(91, 100, 200) + "," + scan(92, 300) + "]}");
        hold("D100", "0");
        hold("D300", "0");
        // No validator class is passed, yet the used pool 400 is still rejected with a message
        // naming BP-400, while pools 100 and 300 go through and are removed.
        OperationResult result = run("er_billingpool", "delete", "delete", DELETE, "", 100L, 300L, 400L);
        assertEquals(Arrays.asList(100L, 300L), result.getSuccessPkIds());
        assertTrue(messages(result), messages(result).contains("BP-400"));
        assertNotNull(stored("er_billingpool", 400));
        assertNull(stored("er_billingpool", 100));
        assertNull(stored("er_billingpool", 300));
        assertNull(cloud.getInvoice("D100"));
        assertNull(cloud.getInvoice("D300"));
        JSONObject unbind = cloud.getLastRequest("/invoice/unbind");
        assertEquals("D300", unbind.getString("serialNo"));
        assertEquals(300L, unbind.getLongValue("poolId"));
        assertEquals("delete", unbind.getString("fireKey"));
        // Scan 91 loses only its link to the deleted pool 100 and keeps status 3, since pool 200
        // remains; scan 92 loses its only link and its status becomes 1.
        assertScan(91, "3", 0, 200);
        assertScan(92, "1", 0);
    }

    @Test
    public void deleteLeavesScansOfNonEmailPoolsAndWorksWithoutScanEntity() throws Exception {
        // Pool 110 has invoicefrom 1, so its scan link and status stay after the delete; the
        // second load has no er_mail_invoice_scan records, and the delete must still succeed.
        load("{er_billingpool:[" + pool(110, "1", "") + "],er_mail_invoice_scan:[" + scan(93, 110) + "]}");
        assertTrue(run("er_billingpool", "delete", "delete", DELETE, "", 110L).isSuccess());
        assertNull(stored("er_billingpool", 110));
        assertScan(93, "3", 110);
        load("{er_billingpool:[" + pool(120, "2", "") + "]}");
        OperationResult result = run("er_billingpool", "delete", "delete", DELETE, "", 120L);
        assertTrue(messages(result), result.isSuccess());
        assertNull(stored("er_billingpool", 120));
    }

    @Test
    public void deleteFailsWhenCloudRefusesRelease() throws Exception {
        load("{er_billingpool:[" + pool(130, "2", "") + "]}");
        // Status 1 marks the invoice as in reimbursement, so the cloud refuses to release D130:
        // the operation fails with an "update status fail:" message, and the invoice stays in the
        // cloud.
        hold("D130", "1");
        OperationResult result = run("er_billingpool", "delete", "delete", DELETE, "", 130L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().startsWith("update status fail:"));
        assertNotNull(cloud.getInvoice("D130"));
    }

    @Test
    public void invalidReleasesEachPool() throws Exception {
        // Unlike delete, invalid releases each pool's invoice but keeps the pool record itself.
        load("{er_billingpool:[" + pool(500, "1", "") + "," + pool(600, "1", "") + "]}");
        hold("D500", "0");
        hold("D600", "0");
        OperationResult result = run("er_billingpool", "invalid", "invalid", INVALID, "", 500L, 600L);
        assertTrue(messages(result), result.isSuccess());
        assertNull(cloud.getInvoice("D500"));
        assertNull(cloud.getInvoice("D600"));
        assertEquals("invalid", cloud.getLastRequest("/invoice/unbind").getString("fireKey"));
        assertNotNull(stored("er_billingpool", 500));
    }

    @Test
    public void invalidFailsWhenCloudRefusesRelease() throws Exception {
        load("{er_billingpool:[" + pool(510, "1", "") + "]}");
        hold("D510", "1");
        OperationResult result = run("er_billingpool", "invalid", "invalid", INVALID, "", 510L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage(), result.getMessage().startsWith("update status fail:"));
    }

    /**
     * Each pool gets billno BP-id and serialno D-id, so pool 100 is BP-100 with serial D100; a
     * non-empty usedBy becomes its single voucherentity row.
     */
    private static String pool(long id, String from, String usedBy) {
        return "{id:" + id + ",billno:'BP-" + id + "',serialno:'D" + id + "',invoicefrom:'" + from
                + "',costcompany:{entity:'bos_org',id:1},voucherentity:[" + usedBy + "]}";
    }

    private static String scan(long id, long... pools) {
        StringBuilder rows = new StringBuilder();
        for (long pool : pools) {
            // Row ids are the scan id times 10 plus the pool id; for example, scan 91 linking pool
            // 100 gives row 1010. Every scan starts with processstatus 3.
            rows.append(rows.length() == 0 ? "" : ",").append("{id:").append(id * 10 + pool)
                    .append(",billingpoolid:").append(pool).append(",billingpoolno:'BP-").append(pool).append("'}");
        }
        return "{id:" + id + ",processstatus:'3',invoicefileentry:[" + rows + "]}";
    }

    /**
     * Checks the status and that the remaining rows link exactly the given pools in the given
     * order; passing no pools means the entry must be empty.
     */
    private static void assertScan(long id, String status, long... links) {
        DynamicObject scan = stored("er_mail_invoice_scan", id);
        assertEquals(status, scan.getString("processstatus"));
        assertEquals(links.length, scan.getDynamicObjectCollection("invoicefileentry").size());
        for (int i = 0; i < links.length; i++) {
            assertEquals(links[i], scan.getDynamicObjectCollection("invoicefileentry").get(i).getLong("billingpoolid"));
        }
    }

    /** Binds the invoice to a reimbursement bill in the cloud with the status ("1": in reimbursement). */
    private static void hold(String serialNo, String status) {
        // The request binds the serial number to bill 1 of er_dailyreimbursebill with no
        // attachments, and the assert stops the test at setup if the cloud rejects it.
        Map<String, Object> param = new HashMap<>();
        param.put("entityId", "er_dailyreimbursebill");
        param.put("billId", 1L);
        param.put("status", status);
        param.put("invoiceData", Collections.singletonList(Collections.singletonMap("serialNo", serialNo)));
        param.put("attachData", Collections.emptyList());
        assertTrue(InvoiceSwitchService.getInstanceService().updateInvoiceStatus(null, param).isSuccess());
    }
}
