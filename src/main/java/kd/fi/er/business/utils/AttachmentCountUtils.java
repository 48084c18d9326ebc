/*
 * Counts a bill's invoice attachments, the rows of its invoiceattachinfo entry that carry an
 * attachment number.
 */
package kd.fi.er.business.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

public class AttachmentCountUtils {

    /** Files of the attachment panel whose uid starts with this prefix were uploaded with an invoice. */
    private static final String ATTACHMENT_UID_PREFIX = "er-invoice-";

    public static long getInvoiceAttachmentCount(DynamicObject bill) {
        return getInvoiceAttachmentSerialNos(bill, new LinkedHashSet<>()).size();
    }

    /** The attachment numbers of the bill's invoice attachments, less those in removeSet. */
    public static Set<String> getInvoiceAttachmentSerialNos(DynamicObject bill, Set<?> removeSet) {
        Set<String> serialNos = new LinkedHashSet<>();
        if (bill.getDynamicObjectType().getProperty("invoiceattachinfo") == null) {
            return serialNos;
        }
        for (DynamicObject attach : bill.getDynamicObjectCollection("invoiceattachinfo")) {
            String attachNo = attach.getString("attachno");
            if (StringUtils.isNotBlank(attachNo) && !removeSet.contains(attachNo)) {
                serialNos.add(attachNo);
            }
        }
        return serialNos;
    }

    public static String getAttachmentUidPrefix() {
        return ATTACHMENT_UID_PREFIX;
    }
}
