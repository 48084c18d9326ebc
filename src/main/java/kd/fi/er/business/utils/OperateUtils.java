/*
 * Helpers for operation plug-ins.
 */
package kd.fi.er.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OperateUtils {

    /** Puts every field of the entity and of its entries (as entry.field) into the prepared keys. */
    public static void addAllFields(PreparePropertysEventArgs e, MainEntityType entityType, Map<String, Object> operateMeta) {
        addFields(e.getFieldKeys(), entityType, "");
    }

    private static void addFields(List<String> fieldKeys, DynamicObjectType type, String prefix) {
        for (DynamicProperty property : type.getProperties().values()) {
            fieldKeys.add(prefix + property.getName());
            if (property.getItemType() != null) {
                addFields(fieldKeys, property.getItemType(), property.getName() + ".");
            }
        }
    }
}
