/*
 * Invoice cloud replacement: a small working stand-in of the outside invoice cloud server, on the
 * JDK's HTTP server at a free local port. It keeps, per invoice serial number, its status and the
 * bill or billing-pool record it is bound to, and per bill the attachments sent with it. Every
 * answer is computed from the requests it got:
 * - POST /invoice/status binds the request's invoices to its bill with its status, unless one is
 *   bound to another bill and the request neither allows it to repeat nor names that bill in its
 *   repeat scope (then nothing changes); it records the attachments sent, giving a number to each
 *   file sent without one.
 * - POST /invoice/unbind releases a billing-pool record's invoice, unless a bill holds it in
 *   reimbursement (status 1).
 * - POST /attachments/query answers the attachments recorded for the bill.
 */
package invoicecloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InvoiceCloudServer {

    private static final String IN_REIMBURSEMENT = "1";

    private final HttpServer server;
    /** Serial number -> {status, entityId, billId}. */
    private final Map<String, JSONObject> invoices = new HashMap<>();
    /** entityId/billId -> attachment number -> attachment. */
    private final Map<String, Map<String, JSONObject>> attachments = new HashMap<>();
    /** Path -> the last request received on it. */
    private final Map<String, JSONObject> lastRequests = new HashMap<>();

    private InvoiceCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handle("/invoice/status", this::updateStatus);
        handle("/invoice/unbind", this::unbind);
        handle("/attachments/query", this::queryAttachments);
        server.start();
    }

    public static InvoiceCloudServer start() throws IOException {
        return new InvoiceCloudServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The invoice's status and binding, or null when the cloud holds none. */
    public synchronized JSONObject getInvoice(String serialNo) {
        return invoices.get(serialNo);
    }

    public synchronized JSONObject getLastRequest(String path) {
        return lastRequests.get(path);
    }

    private void handle(String path, Function<JSONObject, Object> action) {
        server.createContext(path, exchange -> answer(exchange, path, action));
    }

    private synchronized void answer(HttpExchange exchange, String path, Function<JSONObject, Object> action) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        JSONObject request = JSON.parseObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        lastRequests.put(path, request);
        byte[] answer = JSON.toJSONString(action.apply(request)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Object updateStatus(JSONObject request) {
        String entityId = request.getString("entityId");
        String billId = request.getString("billId");
        for (JSONObject invoice : request.getJSONArray("invoiceData").toJavaList(JSONObject.class)) {
            JSONObject holder = invoices.get(invoice.getString("serialNo"));
            if (holder == null || entityId.equals(holder.getString("entityId")) && billId.equals(holder.getString("billId"))) {
                continue;
            }
            boolean inScope = invoice.getBooleanValue("allowRepeat") && invoice.getJSONArray("repeatBillsScope") != null
                    && invoice.getJSONArray("repeatBillsScope").toJavaList(JSONObject.class).stream().anyMatch(scope ->
                            holder.getString("entityId").equals(scope.getString("entityId"))
                                    && holder.getString("billId").equals(scope.getString("expenseId")));
            if (!inScope) {
                return result(false, "发票" + invoice.getString("serialNo") + "已被单据" + holder.getString("entityId")
                        + "/" + holder.getString("billId") + "使用");
            }
        }
        for (JSONObject invoice : request.getJSONArray("invoiceData").toJavaList(JSONObject.class)) {
            JSONObject binding = new JSONObject(true);
            binding.put("status", request.getString("status"));
            binding.put("entityId", entityId);
            binding.put("billId", billId);
            invoices.put(invoice.getString("serialNo"), binding);
        }
        Map<String, JSONObject> billAttachments = attachments.computeIfAbsent(entityId + "/" + billId, k -> new LinkedHashMap<>());
        for (JSONObject sent : request.getJSONArray("attachData").toJavaList(JSONObject.class)) {
            JSONObject attachment = new JSONObject(true);
            String attachNo = sent.getString("attachNo");
            if (attachNo == null) {
                attachNo = "cloud-" + Integer.toHexString(sent.getString("attachUrl").hashCode());
                attachment.put("attachName", sent.getString("attachName"));
                attachment.put("originalName", sent.getString("attachName"));
                attachment.put("attachType", sent.getString("attachType"));
                attachment.put("attachUrl", sent.getString("attachUrl"));
            }
            attachment.put("attachNo", attachNo);
            billAttachments.putIfAbsent(attachNo, attachment);
        }
        return result(true, "ok");
    }

    private Object unbind(JSONObject request) {
        String serialNo = request.getString("serialNo");
        JSONObject holder = invoices.get(serialNo);
        if (holder != null && !request.getString("entityId").equals(holder.getString("entityId"))
                && IN_REIMBURSEMENT.equals(holder.getString("status"))) {
            return result(false, "发票" + serialNo + "正在单据" + holder.getString("entityId") + "/"
                    + holder.getString("billId") + "中报销，不能释放");
        }
        invoices.remove(serialNo);
        return result(true, "ok");
    }

    private Object queryAttachments(JSONObject request) {
        return new ArrayList<>(attachments.getOrDefault(request.getString("entityName") + "/" + request.getString("billId"),
                new HashMap<>()).values());
    }

    private static JSONObject result(boolean success, String description) {
        JSONObject result = new JSONObject(true);
        result.put("success", success);
        result.put("description", description);
        return result;
    }
}
