/*
 * Stand-in for the host platform: deletes the records that pass the filters.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] found = Store.get().query(entityName, filters);
        Store.get().delete(entityName, Arrays.stream(found).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        return found.length;
    }
}
