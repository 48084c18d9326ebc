/*
 * Stand-in for the host platform: one field of an entity type. An entry field holds the type of
 * its rows; a reference field holds the type of the record it refers to.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {

    private final String name;
    private final DynamicObjectType itemType;
    private final DynamicObjectType refType;

    public DynamicProperty(String name, DynamicObjectType itemType, DynamicObjectType refType) {
        this.name = name;
        this.itemType = itemType;
        this.refType = refType;
    }

    public String getName() {
        return name;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getRefType() {
        return refType;
    }

    public Object getValueFast(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }
}
