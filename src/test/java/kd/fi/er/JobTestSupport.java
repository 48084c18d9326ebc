/*
 * Runs the jobs in tests the way the example does: a fresh store filled from JSON records, the
 * invoice cloud replacement on a free local port with the InvoiceCloudUrl setting pointed at it,
 * and each operation through the platform stand-in's runner.
 */
package kd.fi.er;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import invoicecloud.InvoiceCloudServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.OperationRunner;
import kd.bos.standin.Store;

public abstract class JobTestSupport {

    protected static InvoiceCloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = InvoiceCloudServer.start();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /** A new store holding the records ({"entity": [record, ...]}, single quotes allowed). */
    protected static void load(String records) {
        JSONObject json = JSON.parseObject(records, Feature.OrderedField);
        JSONObject url = new JSONObject();
        url.put("id", 99999L);
        url.put("key", "InvoiceCloudUrl");
        url.put("value", cloud.getUrl());
        ((JSONArray) json.computeIfAbsent("er_stdconfig", k -> new JSONArray())).add(url);
        Store.reset().load(json);
    }

    /** Runs the operation; plugins and validators are comma-separated class names. */
    protected static OperationResult run(String entity, String key, String type, String plugins, String validators, Object... ids)
            throws ReflectiveOperationException {
        return OperationRunner.run(entity, key, type, names(plugins), names(validators), Arrays.asList(ids), Collections.emptyMap());
    }

    protected static DynamicObject stored(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The messages of the operation's errors, then its failure message if any. */
    protected static String messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"))
                + (result.getMessage() == null ? "" : "\n" + result.getMessage());
    }

    private static List<String> names(String classes) {
        return classes.isEmpty() ? Collections.emptyList() : Arrays.asList(classes.split(","));
    }
}
