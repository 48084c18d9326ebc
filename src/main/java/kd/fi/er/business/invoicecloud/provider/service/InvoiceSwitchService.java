/*
 * The module's client of the invoice cloud. Each request goes as JSON over HTTP POST to the cloud
 * address in the InvoiceCloudUrl setting, and the JSON answer is read back; a failed connection is
 * thrown to the caller as an unchecked exception.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.AttachVo;

public class InvoiceSwitchService {

    private static final InvoiceSwitchService INSTANCE = new InvoiceSwitchService();

    public static InvoiceSwitchService getInstanceService() {
        return INSTANCE;
    }

    /** Reports the bill's invoices with the status, bill and attachments of the request. */
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject bill, Map<String, Object> param) {
        return JSON.parseObject(post("/invoice/status", param), UpdateInvoiceStatusRespParam.class);
    }

    /** Releases the billing-pool record's invoice. */
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject pool, Map<String, Object> param) {
        Map<String, Object> request = new HashMap<>(param);
        request.put("poolId", pool.getPkValue());
        request.put("entityId", pool.getDataEntityType().getName());
        request.put("serialNo", pool.getString("serialno"));
        return JSON.parseObject(post("/invoice/unbind", request), DeleteInvoiceRespParam.class);
    }

    /** The attachments the cloud holds for the bill. */
    public List<AttachVo> queryAttachments(DynamicObject bill, Map<String, Object> param) {
        return JSON.parseArray(post("/attachments/query", param), AttachVo.class);
    }

    private static String post(String path, Map<String, Object> request) {
        try {
            return send(path, request);
        } catch (IOException e) {
            throw new UncheckedIOException("invoice cloud not reached: " + e, e);
        }
    }

    private static String send(String path, Map<String, Object> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ErStdConfig.get("InvoiceCloudUrl") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(JSON.toJSONString(request).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
