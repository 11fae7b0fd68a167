// Part of the host platform stand-in: value conversions shared by the dynamic objects, the store and the queries.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Values {
    public static Object convert(Object v, String kind) {
        if (v == null || kind == null) {
            return v;
        }
        switch (kind) {
            case "date":
                return toDate(v);
            case "decimal":
                return toDecimal(v);
            case "long":
                return toLong(v);
            case "int":
                Long l = toLong(v);
                return l == null ? null : l.intValue();
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
            case "text":
                return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : String.valueOf(v);
            default:
                return v;
        }
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = String.valueOf(v).trim();
        try {
            return s.isEmpty() ? null : new BigDecimal(s).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(String.valueOf(v));
        }
        String s = String.valueOf(v).trim();
        try {
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = String.valueOf(v).trim();
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"}) {
            if (s.length() == f.length()) {
                try {
                    return new SimpleDateFormat(f).parse(s);
                } catch (ParseException e) {
                    // next format
                }
            }
        }
        return null;
    }

    /** Key of a row id in the store: a Long where the id is numeric. */
    public static Object idKey(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        Long l = id instanceof String && !((String) id).matches("-?\\d+") ? null : toLong(id);
        return l != null ? l : id;
    }

    /** The rows of an entry or multi-basedata field, made from what was set (rows, maps or ids, in a collection or an array). */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection toCollection(DynamicObject owner, String name, Object v) {
        DynamicObjectType rowType = owner.getDynamicObjectType().getEntryType(name);
        DynamicObjectCollection c = new DynamicObjectCollection(rowType, owner);
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            for (Object o : (Collection<Object>) v) {
                DynamicObject row;
                if (o instanceof DynamicObject) {
                    row = (DynamicObject) o;
                } else {
                    row = new DynamicObject(rowType);
                    if (o instanceof Map) {
                        for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                            row.set(e.getKey(), e.getValue() instanceof List ? toCollection(row, e.getKey(), e.getValue()) : e.getValue());
                        }
                    } else {
                        row.set("fbasedataid", o);
                        row.set("fbasedataid_id", o);
                    }
                }
                row.setParent(owner);
                c.add(row);
            }
        }
        return c;
    }
}
