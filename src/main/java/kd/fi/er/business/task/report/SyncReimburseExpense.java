/*
 * Keeps the expense report rows of reimbursement bills: one row per expense entry with the bill,
 * its type, company, employee (applier), department (dept), expense item, currency (entrycurrency),
 * happen date and amount (expenseamount). The quota control sums these rows.
 */
package kd.fi.er.business.task.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class SyncReimburseExpense {

    public static final String REPORT_ENTITY = "er_reimexpense_report";

    /** Replaces the report rows of each bill; a delete only removes them. */
    public static void syncAfterOperation(String operationType, String entityName, DynamicObject[] bills) {
        List<Object> billIds = Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList());
        DeleteServiceHelper.delete(REPORT_ENTITY, new QFilter("billid", "in", billIds).toArray());
        if ("delete".equals(operationType)) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (bill.getDynamicObjectType().getProperty("expenseentryentity") == null) {
                continue;
            }
            for (DynamicObject expense : bill.getDynamicObjectCollection("expenseentryentity")) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(REPORT_ENTITY);
                row.set("billid", bill.getPkValue());
                row.set("billtype", entityName);
                row.set("company", ErCommonUtils.getPk(bill.get("company")));
                row.set("employee", ErCommonUtils.getPk(bill.get("applier")));
                row.set("dept", ErCommonUtils.getPk(bill.get("dept")));
                row.set("expenseitem", ErCommonUtils.getPk(expense.get("expenseitem")));
                row.set("currency", ErCommonUtils.getPk(expense.get("entrycurrency")));
                row.set("happendate", expense.get("happendate"));
                row.set("amount", expense.getBigDecimal("expenseamount"));
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
