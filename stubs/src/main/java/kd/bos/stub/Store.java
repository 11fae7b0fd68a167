// Part of the host platform stand-in: the in-memory database. One table of rows per entity
// (entities that share a table share its rows), loaded from JSON files of rows per entity.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Store {
    private static final Store STORE = new Store();
    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private long nextId = 1000000000000L;

    public static Store get() {
        return STORE;
    }

    public synchronized void clear() {
        tables.clear();
    }

    public synchronized long newId() {
        return ++nextId;
    }

    private LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Metadata.type(entity).getTable(), k -> new LinkedHashMap<>());
    }

    /** Loads {"entity": [row, ...], ...}; entries are arrays of rows, multi-basedata fields arrays of ids. */
    public synchronized int load(JSONObject doc) {
        int count = 0;
        for (String entity : doc.keySet()) {
            JSONArray rows = doc.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = new DynamicObject(Metadata.type(entity));
                fill(row, rows.getJSONObject(i));
                save(row);
                count++;
            }
        }
        return count;
    }

    private static void fill(DynamicObject row, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection c = Values.toCollection(row, e.getKey(), null);
                for (Object o : (JSONArray) v) {
                    DynamicObject sub = new DynamicObject(c.getDynamicObjectType());
                    if (o instanceof JSONObject) {
                        fill(sub, (JSONObject) o);
                    } else {
                        sub.set("fbasedataid", plain(o));
                        sub.set("fbasedataid_id", plain(o));
                    }
                    sub.setParent(row);
                    c.add(sub);
                }
                v = c;
            } else if (v instanceof JSONObject) {
                v = ((JSONObject) v).toJSONString();
            }
            row.set(e.getKey(), plain(v));
        }
    }

    private static Object plain(Object v) {
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(String.valueOf(v));
        }
        return v;
    }

    /** Copies of the rows of an entity, typed as that entity. */
    public synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectType type = Metadata.type(entity);
        for (DynamicObject row : table(entity).values()) {
            list.add(copy(row, type, null));
        }
        return list;
    }

    public synchronized DynamicObject find(String entity, Object id) {
        if (id == null) {
            return null;
        }
        DynamicObject row = table(entity).get(Values.idKey(id));
        return row == null ? null : copy(row, Metadata.type(entity), null);
    }

    /** Saves a copy of the object (new ids for it and its entry rows where they have none). */
    public synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        DynamicObjectType type = obj.getDynamicObjectType();
        table(type.getName()).put(Values.idKey(obj.getPkValue()), copy(obj, Metadata.type(type.getName()), null));
        return obj.getPkValue();
    }

    public synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(Values.idKey(id)) != null;
    }

    private void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(Values.toLong(pk))) {
            obj.set("id", newId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy; references are kept as ids, so that they resolve to the stored row when read. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type, Object parent) {
        DynamicObject dst = new DynamicObject(type);
        dst.setParent(parent);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = type.getEntryType(e.getKey());
                if (rowType == null) {
                    rowType = ((DynamicObjectCollection) v).getDynamicObjectType();
                }
                DynamicObjectCollection c = new DynamicObjectCollection(rowType, dst);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    c.add(copy(row, rowType == null ? row.getDynamicObjectType() : rowType, dst));
                }
                v = c;
            } else if (v instanceof DynamicObject && ((DynamicObject) v).getPkValue() != null) {
                v = ((DynamicObject) v).getPkValue();
            }
            dst.getValues().put(e.getKey(), v);
        }
        return dst;
    }
}
