/*
 * Writes the invoice log, er_invoicelog records (optype, billno, tag, content, createtime).
 */
package kd.fi.er.business.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * insertLog builds one er_invoicelog record and saves it at once, with one save per call.
 * insertErrorLog goes through it with the INVOICE_ERROR type and the tag "error".
 */
public class InvoiceLogUtils {

    /** What a log record is about. */
    public enum InvoiceOpType {
        INVOICE_IMPORT_INFO, INVOICE_ERROR
    }

    public static void insertLog(InvoiceOpType opType, String billNo, String tag, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_invoicelog");
        // The constant's name is stored, so renaming a constant leaves older records holding a
        // name that is no longer in the enum.
        log.set("optype", opType.name());
        log.set("billno", billNo);
        log.set("tag", tag);
        log.set("content", content);
        // The time of this call, not of the event being logged.
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    public static void insertErrorLog(String billNo, Exception e) {
        // The exception, turned into text by ThrowableHelper, becomes the record's content.
        insertLog(InvoiceOpType.INVOICE_ERROR, billNo, "error", ThrowableHelper.toString(e));
    }
}
