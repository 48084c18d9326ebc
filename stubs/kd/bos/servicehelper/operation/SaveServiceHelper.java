/*
 * Stand-in for the host platform: saves records to the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Store.get().save(dataEntities);
        return dataEntities;
    }
}
