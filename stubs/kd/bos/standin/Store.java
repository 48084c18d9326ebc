/*
 * Stand-in for the host platform's database: records held in memory by entity and id, filled
 * from a JSON data file. The values give the field types: a whole number is a Long, a number with
 * a decimal point a BigDecimal, true/false a Boolean, text a String (a date or date-time text a
 * Date), an object a referenced record ("entity" names its entity, default the field key; it is
 * read from that entity's stored record of the same id when there is one), an array the rows of
 * an entry. Loads hand out copies, so nothing changes here until a save.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class Store {

    private static final int REF_DEPTH = 2;
    private static Store current = new Store();

    private final Map<String, EntityType> types = new HashMap<>();
    private Map<String, Map<Long, DynamicObject>> records = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> samples = new HashMap<>();
    private long lastId;

    public static Store get() {
        return current;
    }

    /** Starts an empty store and returns it. */
    public static Store reset() {
        current = new Store();
        return current;
    }

    /** Adds the records of a data file: {"entity": [record, ...], ...}. */
    public void load(JSONObject recordsByEntity) {
        for (String entity : recordsByEntity.keySet()) {
            for (Object record : recordsByEntity.getJSONArray(entity)) {
                collect(entity, (JSONObject) record);
            }
        }
        List<DynamicObject> created = new ArrayList<>();
        for (String entity : recordsByEntity.keySet()) {
            for (Object record : recordsByEntity.getJSONArray(entity)) {
                created.add(fromJson(type(entity), (JSONObject) record));
            }
        }
        save(created.toArray(new DynamicObject[0]));
    }

    public boolean hasType(String entity) {
        return types.containsKey(entity);
    }

    /** The type of an entity; an entity the store has not seen gets a type without fields. */
    public MainEntityType type(String entity) {
        return (MainEntityType) typeOf(entity, entity);
    }

    private EntityType typeOf(String key, String name) {
        EntityType type = types.get(key);
        if (type != null) {
            return type;
        }
        type = key.equals(name) ? new MainEntityType(name) : new EntityType(name);
        types.put(key, type);
        for (JSONObject sample : samples.getOrDefault(key, new ArrayList<>())) {
            for (Map.Entry<String, Object> field : sample.entrySet()) {
                String fieldKey = field.getKey();
                if ("entity".equals(fieldKey) || type.getProperty(fieldKey) != null) {
                    continue;
                }
                Object value = field.getValue();
                EntityType itemType = value instanceof JSONArray ? typeOf(key + "." + fieldKey, fieldKey) : null;
                EntityType refType = value instanceof JSONObject ? typeOf(refEntity(fieldKey, (JSONObject) value), refEntity(fieldKey, (JSONObject) value)) : null;
                if (value != null) {
                    type.getProperties().put(fieldKey, new DynamicProperty(fieldKey, itemType, refType));
                }
            }
        }
        return type;
    }

    private void collect(String key, JSONObject json) {
        samples.computeIfAbsent(key, k -> new ArrayList<>()).add(json);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            if (field.getValue() instanceof JSONArray) {
                for (Object row : (JSONArray) field.getValue()) {
                    collect(key + "." + field.getKey(), (JSONObject) row);
                }
            } else if (field.getValue() instanceof JSONObject) {
                JSONObject ref = (JSONObject) field.getValue();
                collect(refEntity(field.getKey(), ref), ref);
            }
        }
    }

    private static String refEntity(String fieldKey, JSONObject ref) {
        return ref.containsKey("entity") ? ref.getString("entity") : fieldKey;
    }

    /** Builds a record of the given type from its JSON form. */
    private DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            DynamicProperty property = type.getProperty(field.getKey());
            Object value = field.getValue();
            if (property == null) {
                continue;
            }
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) value) {
                    rows.add(fromJson(property.getItemType(), (JSONObject) row));
                }
            } else if (value instanceof JSONObject) {
                object.set(field.getKey(), fromJson(property.getRefType(), (JSONObject) value));
            } else {
                object.set(field.getKey(), plain(value));
            }
        }
        return object;
    }

    private static Object plain(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return toDate(value);
        }
        return value;
    }

    public static Date toDate(Object text) {
        String s = text.toString();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    /** Copies of the entity's records that pass every filter (null filters are passed over). */
    public DynamicObject[] query(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : records.getOrDefault(entity, new HashMap<>()).values()) {
            DynamicObject copy = copy(record, REF_DEPTH);
            boolean passes = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                passes &= filter == null || filter.test(copy);
            }
            if (passes) {
                copy.getDataEntityState().setFromDatabase(true);
                found.add(copy);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** Stores copies of the records; a record or entry row without an id gets a new one. */
    public void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            records.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(((Number) object.getPkValue()).longValue(), copy(object, 0));
            object.getDataEntityState().setFromDatabase(true);
        }
    }

    public void delete(String entity, Collection<?> ids) {
        for (Object id : ids) {
            records.getOrDefault(entity, new HashMap<>()).remove(((Number) id).longValue());
        }
    }

    private void assignIds(DynamicObject object) {
        for (DynamicProperty property : object.getDataEntityType().getProperties().values()) {
            Object value = object.get(property.getName());
            if (value instanceof Number && "id".equals(property.getName())) {
                lastId = Math.max(lastId, ((Number) value).longValue());
            } else if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(this::assignIds);
            }
        }
        Object id = object.getPkValue();
        if (id == null || ((Number) id).longValue() == 0L) {
            object.set("id", ++lastId);
        }
    }

    private DynamicObject copy(DynamicObject source, int refDepth) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (DynamicProperty property : source.getDynamicObjectType().getProperties().values()) {
            Object value = source.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row, refDepth)));
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = refDepth > 0 && ref.getPkValue() instanceof Number
                        ? records.getOrDefault(ref.getDataEntityType().getName(), new HashMap<>())
                                .get(((Number) ref.getPkValue()).longValue()) : null;
                copy.set(property.getName(), copy(stored != null ? stored : ref, refDepth - 1));
            } else if (value != null) {
                copy.set(property.getName(), value);
            }
        }
        return copy;
    }

    public Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> snapshot = new LinkedHashMap<>();
        records.forEach((entity, byId) -> {
            Map<Long, DynamicObject> copies = new LinkedHashMap<>();
            byId.forEach((id, record) -> copies.put(id, copy(record, 0)));
            snapshot.put(entity, copies);
        });
        return snapshot;
    }

    public void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        records = snapshot;
    }

    /** The JSON form of a record, references written as their id and dates as text. */
    public static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (DynamicProperty property : object.getDynamicObjectType().getProperties().values()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
            }
            if (value != null) {
                json.put(property.getName(), value);
            }
        }
        return json;
    }
}
