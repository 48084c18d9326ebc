/*
 * Tells the expense module's bill types apart by entity name.
 */
package kd.fi.er.business.utils;

import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

public class ErEntityTypeUtils {

    public static boolean isDailyReimburseBill(String entityName) {
        return "er_dailyreimbursebill".equals(entityName);
    }

    public static boolean isPublicReimburseBill(String entityName) {
        return "er_publicreimbursebill".equals(entityName);
    }

    public static boolean isTripReimburseBill(String entityName) {
        return "er_tripreimbursebill".equals(entityName) || "er_tripreimburse_cardgrid".equals(entityName);
    }

    public static boolean isExpenseRecordBill(String entityName) {
        return "er_expenserecord".equals(entityName);
    }

    /** Where the bill type keeps its expense rows, or null for a type without them. */
    public static InvoiceBillMappingType getInvoiceMappingType(String entityName) {
        if (isDailyReimburseBill(entityName) || isPublicReimburseBill(entityName) || isTripReimburseBill(entityName)) {
            return InvoiceBillMappingType.REIMBURSE;
        }
        return null;
    }
}
