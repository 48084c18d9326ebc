/*
 * Stand-in for the host platform: the files attached to a bill's attachment panel, kept in the
 * store as bos_attachment records (formid, billid, panel, uid, name, relativeUrl).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject record : Store.get().query("bos_attachment", new QFilter[]{
                new QFilter("formid", "=", formId), new QFilter("billid", "=", pkId), new QFilter("panel", "=", attachKey)})) {
            attachments.add(Store.toJson(record));
        }
        return attachments;
    }
}
