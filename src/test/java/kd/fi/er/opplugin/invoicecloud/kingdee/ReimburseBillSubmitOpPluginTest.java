/*
 * J4: the submit of reimbursement bills tells the invoice cloud replacement the invoice status
 * through BillOpPlugin, as the platform stand-in's runner calls it: a single bill, a batch, the
 * rollback, the pool rows, the attachment write-back and the invoke flag.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.OperationRunner;
import kd.fi.er.JobTestSupport;

public class ReimburseBillSubmitOpPluginTest extends JobTestSupport {

    /**
     * Form id used for every load, run and stored lookup of a reimbursement bill in these tests.
     */
    private static final String BILL = "er_dailyreimbursebill";
    /**
     * The same class name is both the plugin handed to run and the plugin field of er_operation
     * record 3, which is why the first test expects operationId 3.
     */
    private static final String PLUGIN = ReimburseBillSubmitOpPlugin.class.getName();

    /**
     * Builds the shared records: org 1, an enabled cloud config for org 1, operation 3, provider 4
     * and the er_stdconfig rows given in settings. Names and tax numbers pair up by their "="
     * parts, so taxNo "TAX-A=TAX-B" with firmname "A公司=B公司" yields the two companyInfo entries
     * checked in the first test. Empty settings leave er_stdconfig empty.
     */
    private static String config(String taxNo, String settings) {
        return "'bos_org':[{'id':1,'name':'A公司'}],"
                + "'er_invoicecloudcfg':[{'id':2,'org':{'entity':'bos_org','id':1},'enable':true,'taxregnum':'" + taxNo + "','firmname':'A公司=B公司'}],"
                + "'er_operation':[{'id':3,'plugin':'" + PLUGIN + "','sync':true}],"
                + "'er_invoicecloudprovider':[{'id':4,'enable':true}],"
                + "'er_stdconfig':[" + settings + "]";
    }

    /**
     * Company and cost company are org 1, the applier is 11 and the flag starts false. The more
     * text is spliced just before invoiceentry, so it must end with a comma; a later test passes a
     * second invokeinvoicecloud key there. The one attachment row gets id id*10+9, e.g. 10019 for
     * bill 1001, with empty attachno and attachurl.
     */
    private static String bill(long id, String invoiceRows, String more) {
        return "{'id':" + id + ",'billno':'BX-" + id + "','imageno':'IMG-" + id + "','company':{'entity':'bos_org','id':1},"
                + "'costcompany':{'entity':'bos_org','id':1},'applier':{'id':11},'invokeinvoicecloud':false," + more
                + "'invoiceentry':[" + invoiceRows + "],'invoiceattachinfo':[{'id':" + (id * 10 + 9) + ",'attachno':'','attachurl':''}]}";
    }

    /**
     * A non-pool row whose offsetamount 5.00 comes back as offsetAmount in the first test.
     */
    private static String row(long id, String serialNo) {
        return "{'id':" + id + ",'serialno':'" + serialNo + "','invoicefrom':'1','ispool':false,'billingpoolid':0,'offsetamount':5.00,'inoutamount':1.00}";
    }

    /**
     * Only the latest /invoice/status request is kept, so each check reads it right after the run
     * it belongs to.
     */
    private static JSONObject sent() {
        return cloud.getLastRequest("/invoice/status");
    }

    @Test
    public void submitTellsTheCloudTheInvoicesAreInReimbursement() throws Exception {
        // The PrintTpl setting for this bill form is what the test relies on to get coverData, and
        // the InvoiceLogClass setting to get the one er_invoicelog row asserted at the end.
        load("{" + config("TAX-A=TAX-B", "{'id':5,'key':'PrintTpl.er_dailyreimbursebill.1','value':'cover'},"
                + "{'id':6,'key':'InvoiceLogClass','value':'ReimburseBillSubmitOpPlugin'}") + ","
                + "'" + BILL + "':[" + bill(1001, row(10011, "J4-A1"), "") + "]}");

        // The plugin goes in the fourth argument and the fifth, the validator class, is left
        // empty.
        OperationResult result = run(BILL, "submit", "submit", PLUGIN, "", 1001L);

        assertTrue(messages(result), result.isSuccess());
        assertEquals("1", cloud.getInvoice("J4-A1").getString("status"));
        assertEquals("1001", cloud.getInvoice("J4-A1").getString("billId"));
        // The cover number comes from the bill's imageno, and the decoded base64 cover must
        // mention the bill id.
        JSONObject request = sent();
        assertEquals("[{\"name\":\"A公司\",\"taxNo\":\"TAX-A\"},{\"name\":\"B公司\",\"taxNo\":\"TAX-B\"}]", request.getString("companyInfo"));
        assertEquals(new java.math.BigDecimal("5.00"), request.getJSONArray("invoiceData").getJSONObject(0).getBigDecimal("offsetAmount"));
        assertEquals("IMG-1001", request.getJSONObject("coverData").getString("coveNo"));
        assertTrue(new String(java.util.Base64.getDecoder().decode(request.getJSONObject("coverData").getString("base64"))).contains("bill 1001"));
        assertEquals(3L, request.getJSONObject("billOperation").getLongValue("operationId"));
        // billUser 11 is the bill's applier.
        assertEquals(11L, request.getLongValue("billUser"));
        assertTrue(stored(BILL, 1001).getBoolean("invokeinvoicecloud"));
        assertEquals(1, BusinessDataServiceHelper.load("er_invoicelog", "tag", new QFilter("billno", "=", "BX-1001").toArray()).length);
    }

    @Test
    public void aBatchDropsTheBillsTheCloudRefusesAndASingleBillFails() throws Exception {
        load("{" + config("TAX-A", "") + ",'" + BILL + "':[" + bill(1001, row(10011, "J4-B1"), "") + ","
                + bill(1002, row(10021, "J4-B1"), "") + "," + bill(1003, row(10031, "J4-B1"), "") + ","
                + bill(1004, row(10041, "J4-B1"), "") + "]}");

        // Bill 1001 claims J4-B1 and 1002 is refused. The batch still succeeds for 1001 alone, the
        // refused bill's number shows in the messages, and its flag stays false.
        OperationResult batch = run(BILL, "submit", "submit", PLUGIN, "", 1001L, 1002L);

        assertEquals(Collections.singletonList(1001L), batch.getSuccessPkIds());
        assertTrue(messages(batch).contains("BX-1002"));
        assertFalse(stored(BILL, 1002).getBoolean("invokeinvoicecloud"));
        assertEquals("1001", cloud.getInvoice("J4-B1").getString("billId"));

        // A refused bill submitted alone fails the whole operation, and the message names the
        // serial in conflict.
        OperationResult single = run(BILL, "submit", "submit", PLUGIN, "", 1003L);

        assertFalse(single.isSuccess());
        assertTrue(single.getMessage().contains("J4-B1"));
        assertFalse(stored(BILL, 1003).getBoolean("invokeinvoicecloud"));

        // When every bill of a batch is refused, the success list is empty.
        OperationResult allRefused = run(BILL, "submit", "submit", PLUGIN, "", 1003L, 1004L);

        assertTrue(allRefused.getSuccessPkIds().isEmpty());
        assertFalse(stored(BILL, 1004).getBoolean("invokeinvoicecloud"));
    }

    @Test
    public void aBillWithoutApplyCompanyIsSentEvenWithoutAnEnabledProvider() throws Exception {
        // The provider is disabled and bill 1001 has no company key. Bill 1002 has no invoice rows
        // and is loaded but never run.
        load("{" + config("TAX-A", "").replace("{'id':4,'enable':true}", "{'id':4,'enable':false}") + ",'" + BILL + "':["
                + bill(1001, row(10011, "J4-F1"), "").replace("'company':{'entity':'bos_org','id':1},", "") + "," + bill(1002, "", "") + "]}");

        assertTrue(run(BILL, "submit", "submit", PLUGIN, "", 1001L).isSuccess());

        assertEquals("1", cloud.getInvoice("J4-F1").getString("status"));
        // With the provider disabled, the request carries no icpId.
        assertNull(sent().getJSONObject("billOperation").get("icpId"));
    }

    @Test
    public void aRefusedStoredBillIsRolledBackWithItsStoredInvoicesAndWithoutTaxNumberNothingIsSent() throws Exception {
        load("{" + config("TAX-A", "") + ",'" + BILL + "':[" + bill(1001, row(10011, "J4-C1"), "") + ","
                + bill(1002, row(10021, "J4-C2"), "") + "]}");
        // Bill 1001 claims J4-C1 first.
        assertTrue(run(BILL, "submit", "submit", PLUGIN, "", 1001L).isSuccess());
        DynamicObject changed = stored(BILL, 1002);
        // Adds a J4-C1 row to bill 1002 in memory only, so the stored bill keeps its single J4-C2
        // row.
        changed.getDynamicObjectCollection("invoiceentry").addNew().set("serialno", "J4-C1");

        // Runs with the changed object rather than ids, so the unsaved row reaches the plugin.
        OperationResult result = OperationRunner.run(BILL, "submit", "submit", Collections.singletonList(PLUGIN),
                Collections.emptyList(), new DynamicObject[]{changed}, Collections.emptyMap());

        assertFalse(result.isSuccess());
        // After the refusal, the stored bill still has one row.
        assertEquals(1, stored(BILL, 1002).getDynamicObjectCollection("invoiceentry").size());
        // The rollback request has status "0" and lists only the stored J4-C2 invoice, not the
        // in-memory J4-C1. J4-C1 stays with bill 1001.
        assertEquals("0", sent().getString("status"));
        assertEquals(1, sent().getJSONArray("invoiceData").size());
        assertEquals("J4-C2", sent().getJSONArray("invoiceData").getJSONObject(0).getString("serialNo"));
        assertEquals("0", cloud.getInvoice("J4-C2").getString("status"));
        assertEquals("1001", cloud.getInvoice("J4-C1").getString("billId"));

        // Reloads with an empty tax number. The run must return the empty-tax-number message, and
        // the cloud must never learn of J4-C4.
        load("{" + config("", "") + ",'" + BILL + "':[" + bill(1004, row(10041, "J4-C4"), "") + "]}");
        OperationResult noTaxNo = run(BILL, "submit", "submit", PLUGIN, "", 1004L);
        assertTrue(noTaxNo.getMessage().contains("企业税号为空"));
        assertNull(cloud.getInvoice("J4-C4"));
    }

    @Test
    public void poolRowsMayRepeatWithinTheirPoolAndAMissingPoolIsSentAsANormalInvoice() throws Exception {
        // Pool 200 holds J4-P1 with offset 20.00 and a voucher row linking daily bill 1009. The
        // bill's second row points at pool 999, which is not loaded.
        load("{" + config("TAX-A", "") + ",'er_billingpool':[{'id':200,'serialno':'J4-P1','costcompany':{'entity':'bos_org','id':1},"
                + "'offsetamount':20.00,'voucherentity':[{'id':201,'relbillid':1009,'entityid':'" + BILL + "'}]}],"
                + "'" + BILL + "':[" + bill(1001, "{'id':10011,'serialno':'J4-P1','invoicefrom':'1','ispool':true,'billingpoolid':200},"
                + "{'id':10012,'serialno':'J4-P2','invoicefrom':'1','ispool':true,'billingpoolid':999}", "") + "]}");

        assertTrue(run(BILL, "submit", "submit", PLUGIN, "", 1001L).isSuccess());

        JSONArray invoices = sent().getJSONArray("invoiceData");
        // The row whose pool is missing comes first and is sent as a normal invoice that may not
        // repeat.
        assertEquals("J4-P2", invoices.getJSONObject(0).getString("serialNo"));
        assertFalse(invoices.getJSONObject(0).getBooleanValue("allowRepeat"));
        JSONObject pool = invoices.getJSONObject(1);
        assertTrue(pool.getBooleanValue("allowRepeat"));
        // The pool row has no offsetamount of its own, so 20.00 comes from the pool record.
        assertEquals(new java.math.BigDecimal("20.00"), pool.getBigDecimal("offsetAmount"));
        // The repeat scope lists the pool record itself, then the bill named by its voucher row.
        assertEquals("[er_billingpool/200, er_dailyreimbursebill/1009]", pool.getJSONArray("repeatBillsScope")
                .toJavaList(JSONObject.class).stream().map(s -> s.getString("entityId") + "/" + s.getString("expenseId"))
                .collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void theCloudsAttachmentsAreAppendedOnceAfterCommit() throws Exception {
        // SyncUnboundAttach is on. Of the two attachments on the bill's panel, the test expects
        // only Hotel.PDF to be synced; notes.txt is not expected in attachData.
        load("{" + config("TAX-A", "{'id':5,'key':'SyncUnboundAttach','value':'true'}") + ","
                + "'bos_attachment':[{'id':7,'formid':'" + BILL + "','billid':1001,'panel':'attachmentpanel','uid':'u7','name':'Hotel.PDF','relativeUrl':'/a/hotel'},"
                + "{'id':8,'formid':'" + BILL + "','billid':1001,'panel':'attachmentpanel','uid':'u8','name':'notes.txt','relativeUrl':'/a/notes'}],"
                + "'" + BILL + "':[" + bill(1001, row(10011, "J4-D1"), "") + "]}");

        assertTrue(run(BILL, "submit", "submit", PLUGIN, "", 1001L).isSuccess());
        // The second submit must not append the attachment again.
        assertTrue(run(BILL, "submit", "submit", PLUGIN, "", 1001L).isSuccess());

        assertEquals(1, sent().getJSONArray("attachData").size());
        // Index 0 is the empty attachment row loaded with the bill, and index 1 is the appended
        // one.
        DynamicObject attach = stored(BILL, 1001).getDynamicObjectCollection("invoiceattachinfo").get(1);
        assertEquals(2, stored(BILL, 1001).getDynamicObjectCollection("invoiceattachinfo").size());
        assertEquals("/a/hotel", attach.getString("attachurl"));
        assertEquals("1", attach.getString("attachtype"));
        assertNotNull(sent().getJSONArray("attachData").getJSONObject(0).getString("attachNo"));
    }

    @Test
    public void aBillFlaggedBeforeStillTellsTheCloudAndAnUnreachableCloudFailsTheOperation() throws Exception {
        // Bill 1077 is already flagged and has no invoice rows.
        load("{" + config("TAX-A", "") + ",'" + BILL + "':[" + bill(1077, "", "'invokeinvoicecloud':true,") + "]}");

        assertTrue(run(BILL, "submit", "submit", PLUGIN, "", 1077L).isSuccess());

        assertEquals(1077L, sent().getLongValue("billId"));
        // After this submit the flag ends false.
        assertFalse(stored(BILL, 1077).getBoolean("invokeinvoicecloud"));

        load("{" + config("TAX-A", "") + ",'" + BILL + "':[" + bill(1002, row(10021, "J4-E1"), "") + "]}");
        // Setting this er_stdconfig record's value to port 1 of the local host is what the test
        // relies on to make the cloud unreachable.
        DynamicObject url = BusinessDataServiceHelper.loadSingle(99999L, "er_stdconfig");
        url.set("value", "http://127.0.0.1:1");
        SaveServiceHelper.save(new DynamicObject[]{url});
        OperationResult unreachable = run(BILL, "submit", "submit", PLUGIN, "", 1002L);
        // A cloud that cannot be reached fails the operation with the "invoice cloud not reached"
        // text.
        assertFalse(unreachable.isSuccess());
        assertTrue(unreachable.getMessage(), unreachable.getMessage().contains("invoice cloud not reached"));
    }
}
