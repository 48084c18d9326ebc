/*
 * Stand-in for the host platform: loads records from the store (every field is loaded; the
 * selected fields are not narrowed) and creates new ones.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Store.get().query(entityName, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = Store.get().query(entityName, new QFilter("id", "=", pk).toArray());
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.get().type(entityName));
    }
}
