/*
 * Reads billing-pool records.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads the er_billingpool records whose id is in the list, with all their fields ("*"); an id
 * with no record gives no element.
 */
public class BillingPoolUtils {

    public static DynamicObject[] queryBillingPoolByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load("er_billingpool", "*", new QFilter("id", "in", ids).toArray());
    }
}
