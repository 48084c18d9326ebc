/*
 * The bill image's cover: the print template configured for the bill type and company, the
 * bill's image number and the cover PDF rendered by the platform's print service.
 */
package kd.fi.er.business.image;

import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

public class ImageServiceHelper {

    /** The setting PrintTpl.<entity>.<company id>: the print template of the cover, or null. */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String entityId, Long orgId) {
        return ErStdConfig.get("PrintTpl." + entityId + "." + orgId);
    }

    /** The stored bill's image number, imageno, or null when the bill is not stored. */
    public static String getImageNumber(String entityId, Long billId) {
        DynamicObject bill = QueryServiceHelper.queryOne(entityId, "imageno", new QFilter("id", "=", billId).toArray());
        return bill == null ? null : bill.getString("imageno");
    }

    public static byte[] createSinglePdf(String pageId, String entityId, String templateId, Object billId) {
        return PrintServiceHelper.createPdf(pageId, entityId, templateId, billId);
    }

    public static String convertBase64Str(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
