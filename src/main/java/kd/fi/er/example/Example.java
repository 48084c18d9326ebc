/*
 * The start: runs the operations of a JSON data file the way the host platform runs them, through
 * the operation runner of the platform stand-in, with the invoice cloud replacement started on a
 * free local port and the InvoiceCloudUrl setting pointed at it. For each operation it prints the
 * result and the records it changed (only the changed fields), added or deleted.
 * Usage: Example [data file], example/data.json by default.
 */
package kd.fi.er.example;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import invoicecloud.InvoiceCloudServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.OperationRunner;
import kd.bos.standin.Store;

/**
 * main parses the data file, starts the invoice cloud replacement and hands its URL to run. It
 * stops the server in a finally block, even when run throws. run resets the shared store, loads
 * the records and saves the URL setting before any operation runs, so plug-ins that read
 * InvoiceCloudUrl reach the local server. Around each operation it takes a snapshot of the store
 * with dump, then prints the result and the differences that printChanges finds between the two
 * snapshots.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : "example/data.json";
        // Feature.OrderedField keeps the file's key order, so the entities of the records object
        // and the fields of each record stay in the order the file lists them.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField);
        InvoiceCloudServer cloud = InvoiceCloudServer.start();
        try {
            run(data, cloud.getUrl(), System.out);
        } finally {
            cloud.stop();
        }
    }

    /** Fills a new store with the data's records, then runs and prints each of its operations. */
    public static void run(JSONObject data, String cloudUrl, PrintStream out) throws ReflectiveOperationException {
        // Each run starts from a reset store, so records left by an earlier run are not seen.
        Store store = Store.reset();
        store.load(data.getJSONObject("records"));
        // The setting is saved after the records are loaded, so it replaces the value of any
        // InvoiceCloudUrl row the data brings, or adds one.
        pointCloudUrl(cloudUrl);
        int n = 0;
        for (JSONObject op : data.getJSONArray("operations").toJavaList(JSONObject.class)) {
            // The snapshot is taken just before each operation, so the printed changes belong to
            // that operation alone.
            Map<String, JSONObject> before = dump(store);
            Map<String, String> variables = new HashMap<>();
            if (op.containsKey("variables")) {
                // Values become strings through String.valueOf, so a number 5 is passed as "5" and
                // a JSON null as "null".
                op.getJSONObject("variables").forEach((k, v) -> variables.put(k, String.valueOf(v)));
            }
            OperationResult result = OperationRunner.run(op.getString("entity"), op.getString("key"), op.getString("type"),
                    op.getJSONArray("plugins").toJavaList(String.class), op.getJSONArray("validators").toJavaList(String.class),
                    op.getJSONArray("ids").toJavaList(Object.class), variables);
            // The counter starts at 1 for the first operation, and the title is printed only when
            // the operation has one.
            out.println("== " + (++n) + ". " + op.getString("entity") + " " + op.getString("key") + " " + op.get("ids")
                    + (op.containsKey("title") ? " (" + op.getString("title") + ")" : "") + " ==");
            out.println("success: " + result.isSuccess() + ", went through: " + result.getSuccessPkIds());
            if (result.getMessage() != null) {
                out.println("failed: " + result.getMessage());
            }
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                out.println("error: " + error);
            }
            printChanges(before, dump(store), out);
        }
    }

    private static void pointCloudUrl(String cloudUrl) {
        // Only the id field is queried to find an existing InvoiceCloudUrl row; when there is
        // none, a new er_stdconfig object is created with that key, and in both cases the value is
        // then set and saved.
        DynamicObject setting = QueryServiceHelper.queryOne("er_stdconfig", "id", new QFilter("key", "=", "InvoiceCloudUrl").toArray());
        if (setting == null) {
            setting = BusinessDataServiceHelper.newDynamicObject("er_stdconfig");
            setting.set("key", "InvoiceCloudUrl");
        }
        setting.set("value", cloudUrl);
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    private static Map<String, JSONObject> dump(Store store) {
        Map<String, JSONObject> records = new LinkedHashMap<>();
        // Keys join the entity name and the id with a space, for example "er_billingpool 100", and
        // the LinkedHashMap keeps the snapshot's order for the printout.
        store.snapshot().forEach((entity, byId) -> byId.forEach((id, record) -> records.put(entity + " " + id, Store.toJson(record))));
        return records;
    }

    private static void printChanges(Map<String, JSONObject> before, Map<String, JSONObject> after, PrintStream out) {
        // Deleted records are printed first, before any added or changed ones.
        before.keySet().stream().filter(key -> !after.containsKey(key)).forEach(key -> out.println("deleted: " + key));
        after.forEach((key, record) -> {
            JSONObject old = before.get(key);
            if (old == null) {
                out.println("added: " + key + " " + record);
                return;
            }
            JSONObject changed = new JSONObject(true);
            record.forEach((field, value) -> {
                // Fields are compared by their JSON text, so equal nested objects or arrays count
                // as unchanged; a field present only in the old record is not reported.
                if (!JSON.toJSONString(value).equals(JSON.toJSONString(old.get(field)))) {
                    changed.put(field, value);
                }
            });
            // A record whose fields all match prints nothing.
            if (!changed.isEmpty()) {
                out.println("changed: " + key + " " + changed);
            }
        });
    }
}
