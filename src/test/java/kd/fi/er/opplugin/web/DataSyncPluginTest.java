/*
 * Tests J5 (DataSyncPlugin) through the operation runner on daily reimbursement bills: modifytime
 * stamped, expense report rows rewritten after save and removed after delete, and on submit the
 * share rows taking the profit center of their expense rows.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.JobTestSupport;

public class DataSyncPluginTest extends JobTestSupport {

    /**
     * The plugin is named as a string and handed to run.
     */
    private static final String PLUGIN = "kd.fi.er.opplugin.web.DataSyncPlugin";
    private static final String BILL = "er_dailyreimbursebill";

    @Test
    public void saveStampsBillsAndWritesReportRowsDeleteRemovesThem() throws Exception {
        load("{" + BILL + ":[" + bill(1001, 1) + "," + bill(1002, 1) + "]}");
        // The bills are loaded with a 2020 modifytime, so a stamp at or after this start time
        // shows the save rewrote it.
        long start = System.currentTimeMillis();
        OperationResult result = run(BILL, "save", "save", PLUGIN, "", 1001L, 1002L);
        assertTrue(messages(result), result.isSuccess());
        for (long id : new long[]{1001, 1002}) {
            assertTrue(((Date) stored(BILL, id).get("modifytime")).getTime() >= start);
        }
        DynamicObject[] rows = reportRows(1001L);
        // One report row is written per expense row, so each bill gets two. The first row carries
        // the applier as employee and the 620.00 of the first expense row.
        assertEquals(2, rows.length);
        assertEquals(BILL, rows[0].getString("billtype"));
        assertEquals(11L, rows[0].getLong("employee"));
        assertEquals(new BigDecimal("620.00"), rows[0].getBigDecimal("amount"));
        assertEquals(2, reportRows(1002L).length);
        // Deleting bill 1001 removes only its rows, and the rows of 1002 stay.
        assertTrue(run(BILL, "delete", "delete", PLUGIN, "", 1001L).isSuccess());
        assertEquals(0, reportRows(1001L).length);
        assertEquals(2, reportRows(1002L).length);
    }

    @Test
    public void submitCopiesProfitCentersUnlessCompanyShowsTypeOneOrCostCompanyHasNone() throws Exception {
        // Profit centers are enabled for company 1 and disabled for company 3. Company 1 shows
        // type '2' and company 2 shows type '1'. The "share:true" replace for bill 3001 matches
        // inside isbeforeshare:true, turning that flag false. Bill 5001 loses its company.
        load("{er_worldconfig:[{id:821,company:{entity:'bos_org',id:1},enableisprofitcenter:true},"
                + "{id:823,company:{entity:'bos_org',id:3},enableisprofitcenter:false}],"
                + "er_companyparam:[{id:801,company:{entity:'bos_org',id:1},expensesassumeshowtypes:'2'},"
                + "{id:802,company:{entity:'bos_org',id:2},expensesassumeshowtypes:'1'}],"
                + BILL + ":[" + bill(4001, 1).replace("costcompany:{entity:'bos_org',id:1}", "costcompany:{entity:'bos_org',id:3}")
                + "," + bill(1001, 1) + "," + bill(2001, 2) + "," + bill(3001, 1).replace("share:true", "share:false")
                + "," + bill(5001, 1).replace(",company:{entity:'bos_org',id:1},", ",") + "]}");
        assertTrue(run(BILL, "submit", "submit", PLUGIN, "", 4001L, 1001L, 2001L, 3001L, 5001L).isSuccess());
        // Only bill 1001 copies. Share row 10014 takes 41 from expense row 10011, and row 10015
        // takes the empty profit center of row 10013.
        assertEquals(41L, share(1001, 10014).getLong("sdprofitcenter"));
        assertNull(share(1001, 10015).get("sdprofitcenter"));
        // Every other bill keeps 42: company 2 shows type '1', bill 3001 is not before-share, cost
        // company 3 has profit centers off, and bill 5001 has no company.
        assertEquals(42L, share(2001, 20014).getLong("sdprofitcenter"));
        assertEquals(42L, share(2001, 20015).getLong("sdprofitcenter"));
        assertEquals(42L, share(3001, 30014).getLong("sdprofitcenter"));
        assertEquals(42L, share(4001, 40014).getLong("sdprofitcenter"));
        assertEquals(42L, share(5001, 50014).getLong("sdprofitcenter"));
    }

    /** A bill of the company, cost company 1; its share rows (profit center 42) link expense rows with and without one. */
    private static String bill(long id, long company) {
        // Row ids derive from e: for bill 1001, expense rows 10011 and 10013 and share rows 10014
        // and 10015. Each share row's lkwaitentryid is the id of its expense row, given as a
        // string.
        long e = id * 10;
        return "{id:" + id + ",billno:'BX-" + id + "',company:{entity:'bos_org',id:" + company + "},costcompany:{entity:'bos_org',id:1},"
                + "applier:{entity:'bos_user',id:11},isbeforeshare:true,modifytime:'2020-01-01 09:00:00',expenseentryentity:["
                + "{id:" + (e + 1) + ",expenseitem:{entity:'er_expenseitemedit',id:31},entrycurrency:{entity:'bos_currency',id:1},"
                + "happendate:'2026-03-10',expenseamount:620.00,expprofitcenter:{entity:'bos_profitcenter',id:41}}"
                + ",{id:" + (e + 3) + ",expenseitem:{entity:'er_expenseitemedit',id:31},expenseamount:5.00}],sharedetailentry:["
                + "{id:" + (e + 4) + ",lkwaitentryid:'" + (e + 1) + "',sdprofitcenter:{entity:'bos_profitcenter',id:42}},"
                + "{id:" + (e + 5) + ",lkwaitentryid:'" + (e + 3) + "',sdprofitcenter:{entity:'bos_profitcenter',id:42}}]}";
    }

    private static DynamicObject[] reportRows(long billId) {
        // Only the id field is loaded, since the deletion check needs just the row count.
        return BusinessDataServiceHelper.load("er_reimexpense_report", "id", new QFilter("billid", "=", billId).toArray());
    }

    private static DynamicObject share(long billId, long rowId) {
        for (DynamicObject row : stored(BILL, billId).getDynamicObjectCollection("sharedetailentry")) {
            if (row.getLong("id") == rowId) {
                return row;
            }
        }
        // A missing row fails the test instead of returning null.
        throw new AssertionError("no share row " + rowId);
    }
}
