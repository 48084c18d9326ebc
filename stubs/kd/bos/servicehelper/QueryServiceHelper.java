/*
 * Stand-in for the host platform: reads the first record that passes the filters.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = Store.get().query(entityName, filters);
        return found.length == 0 ? null : found[0];
    }
}
