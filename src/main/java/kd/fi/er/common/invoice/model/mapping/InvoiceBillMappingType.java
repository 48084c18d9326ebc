/*
 * Where a bill type keeps its expense rows and which of their fields hold the item, the amounts
 * and the taxes that invoices are matched against.
 */
package kd.fi.er.common.invoice.model.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public enum InvoiceBillMappingType {
    /** Reimbursement bills: the rows of expenseentryentity. */
    REIMBURSE(new String[]{"expenseentryentity"}, "expenseitem", "expenseamount", "expeapproveamount", "taxamount",
            "orientryamount", "offset", "deductibletax", "inoutamount", "price", "approvetax");

    private final String[] expenseEntities;
    public final String itemKey;
    public final String amountKey;
    public final String approveAmountKey;
    public final String taxAmountKey;
    public final String noTaxAmountKey;
    public final String offsetKey;
    public final String deductibleTaxKey;
    public final String inOutAmountKey;
    public final String priceKey;
    public final String approveTaxKey;

    InvoiceBillMappingType(String[] expenseEntities, String itemKey, String amountKey, String approveAmountKey,
            String taxAmountKey, String noTaxAmountKey, String offsetKey, String deductibleTaxKey, String inOutAmountKey,
            String priceKey, String approveTaxKey) {
        this.expenseEntities = expenseEntities;
        this.itemKey = itemKey;
        this.amountKey = amountKey;
        this.approveAmountKey = approveAmountKey;
        this.taxAmountKey = taxAmountKey;
        this.noTaxAmountKey = noTaxAmountKey;
        this.offsetKey = offsetKey;
        this.deductibleTaxKey = deductibleTaxKey;
        this.inOutAmountKey = inOutAmountKey;
        this.priceKey = priceKey;
        this.approveTaxKey = approveTaxKey;
    }

    /** The rows of every expense entry the bill type has, in entry order. */
    public List<DynamicObject> getAllExpenseEntityEntities(DynamicObject bill) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String entity : expenseEntities) {
            if (bill.getDynamicObjectType().getProperty(entity) != null) {
                rows.addAll(bill.getDynamicObjectCollection(entity));
            }
        }
        return rows;
    }
}
