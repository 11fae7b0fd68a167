// Stand-in for the host platform's dynamic object: a map of field values (names matched ignoring
// case) typed by a DynamicObjectType from the metadata files. A reference set to a raw id is
// resolved through the in-memory store when read; "a.b" paths go through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamic") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(int index) {
        if (index <= 1 && type.getFields().containsKey("fbasedataid")) {
            // a row of a multi-basedata field: its id, then the referenced object
            return index == 0 ? getPkValue() : get("fbasedataid");
        }
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        return null;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return read(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object raw = values.get(head);
            Object v = get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v instanceof LocaleString && rest.matches("[a-z]{2}_[A-Z]{2}")) {
                // "name.zh_CN": the text of one language (the stand-in keeps one)
                return ((LocaleString) v).getLocaleValue();
            }
            if (v == null && raw != null && "id".equalsIgnoreCase(rest)) {
                return raw;
            }
            return null;
        }
        return read(name);
    }

    private Object read(String name) {
        Object v = values.get(name);
        String kind = type.getFieldKind(name);
        if (type.getEntries().containsKey(name) || type.isMulti(name)) {
            if (!(v instanceof DynamicObjectCollection)) {
                v = Values.toCollection(this, name, v);
                values.put(name, v);
            }
            return v;
        }
        if (v == null) {
            return "boolean".equals(kind) ? Boolean.FALSE : ("decimal".equals(kind) ? BigDecimal.ZERO : null);
        }
        String ref = type.getRefEntity(name);
        if (ref != null && !(v instanceof DynamicObject)) {
            DynamicObject row = Store.get().find(ref, v);
            if (row != null) {
                values.put(name, row);
            }
            return row;
        }
        if ("locale".equals(kind) && !(v instanceof OrmLocaleValue)) {
            return new OrmLocaleValue(String.valueOf(v));
        }
        return Values.convert(v, kind);
    }

    public void set(String name, Object value) {
        if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : String.valueOf(v);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : String.valueOf(v));
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        Long l = Values.toLong(v);
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toDecimal(get(index));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = Values.toCollection(this, name, v instanceof List ? v : null);
        values.put(name, c);
        return c;
    }

    public String toString() {
        return type.getName() + values;
    }
}
