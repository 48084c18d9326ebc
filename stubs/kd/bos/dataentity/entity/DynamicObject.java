/*
 * Stand-in for the host platform: a data entity whose values are read and written by field key.
 * A dotted key such as costcompany.id walks through referenced records. A key the type does not
 * declare reads as null; writing it adds the field to the type. The typed getters return the
 * type's empty value for null.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        DynamicProperty property = type.getProperty(key);
        Object value = values.get(key);
        if (value == null && property != null && property.getItemType() != null) {
            value = new DynamicObjectCollection(property.getItemType());
            values.put(key, value);
        }
        return value;
    }

    public void set(String key, Object value) {
        DynamicProperty property = type.getProperty(key);
        // In this stub, writing a key the type does not declare adds a property to the shared
        // type, so every other record of that type gains the field too. The platform's
        // DynamicObject instead throws an ORM exception for a property that does not exist, and so
        // does reading such a key, where this stub returns null.
        if (property == null) {
            property = new DynamicProperty(key, value instanceof DynamicObjectCollection
                    ? ((DynamicObjectCollection) value).getDynamicObjectType() : null,
                    value instanceof DynamicObject ? ((DynamicObject) value).getDynamicObjectType() : null);
            type.getProperties().put(key, property);
        }
        if (value != null && property.getRefType() != null && !(value instanceof DynamicObject)) {
            // A reference set by its key holds a record with only that key.
            DynamicObject ref = new DynamicObject(property.getRefType());
            ref.set("id", value);
            value = ref;
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }
}
