/*
 * A bill or billing-pool record in which a pool invoice may repeat.
 */
package kd.fi.er.business.invoicecloud.model;

public class RepeatScope {

    private String expenseId;
    private String entityId;

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
