/*
 * Stand-in for the host platform: the type of a bill, which also lists its entries' row types.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The bill's own type under its name, then each entry's row type under the entry key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        addEntries(this, entities);
        return entities;
    }

    private static void addEntries(DynamicObjectType type, Map<String, EntityType> entities) {
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.getItemType() != null) {
                entities.put(property.getName(), (EntityType) property.getItemType());
                addEntries(property.getItemType(), entities);
            }
        }
    }
}
