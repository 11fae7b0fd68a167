// Part of the host platform stand-in: runs a query over the in-memory store. Select lists with
// "a.b" paths and "x as y" aliases; a selected reference without ".id" gives its id; naming an
// entry field ("entryentity.x") gives one row per entry row (header fields repeated, a header with
// no entry rows gives one row); multi-basedata rows are reached through "fbasedataid" (a path
// through a reference into a multi-basedata field gives one row per value).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Query {
    /** One result context: a stored row and, where an entry is expanded, one of its entry rows. */
    public static class Context {
        public final DynamicObject row;
        final String entry;
        final DynamicObject entryRow;

        Context(DynamicObject row, String entry, DynamicObject entryRow) {
            this.row = row;
            this.entry = entry;
            this.entryRow = entryRow;
        }

        public Object value(String path) {
            int dot = path.indexOf('.');
            if (entry != null && dot > 0 && path.substring(0, dot).equalsIgnoreCase(entry)) {
                return entryRow == null ? null : resolve(entryRow, path.substring(dot + 1));
            }
            return resolve(row, path);
        }
    }

    /** Field list of a select string: expression -> result key. */
    public static LinkedHashMap<String, String> parseSelect(String select) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        if (select == null) {
            return fields;
        }
        for (String part : select.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] words = p.split("\\s+(?i)as\\s+");
            fields.put(words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim());
        }
        return fields;
    }

    public static List<Context> contexts(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectType type = Metadata.type(entity);
        List<String> paths = new ArrayList<>(parseSelect(select).keySet());
        String entry = expandedEntry(type, paths);
        if (entry == null && filters != null) {
            List<String> filterPaths = new ArrayList<>();
            for (QFilter f : filters) {
                if (f != null) {
                    filterPaths.addAll(f.properties());
                }
            }
            entry = expandedEntry(type, filterPaths);
            if (entry != null && type.isMulti(entry)) {
                entry = null;
            }
        }
        List<Context> list = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entity)) {
            List<Context> candidates = new ArrayList<>();
            if (entry == null) {
                candidates.add(new Context(row, null, null));
            } else {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(entry);
                if (rows.isEmpty()) {
                    candidates.add(new Context(row, entry, null));
                }
                for (DynamicObject e : rows) {
                    candidates.add(new Context(row, entry, e));
                }
            }
            for (Context c : candidates) {
                if (passes(c, filters)) {
                    list.add(c);
                }
            }
        }
        sort(list, orderBy, Context::value);
        return list;
    }

    private static boolean passes(Context c, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(c::value)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String expandedEntry(DynamicObjectType type, List<String> paths) {
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0) {
                String head = path.substring(0, dot);
                if (type.getEntries().containsKey(head) || type.isMulti(head)) {
                    return head;
                }
            }
        }
        return null;
    }

    public static <T> void sort(List<T> list, String orderBy, java.util.function.BiFunction<T, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> c = (a, b) -> QFilter.compare(value.apply(a, words[0]), value.apply(b, words[0]));
            c = desc ? c.reversed() : c;
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        list.sort(comparator);
    }

    /** The value of a path on an object; references give their id, multi-basedata a list. */
    public static Object resolve(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        String head = dot > 0 ? path.substring(0, dot) : path;
        String rest = dot > 0 ? path.substring(dot + 1) : null;
        if (obj.getValues().containsKey(path) && !obj.getDynamicObjectType().getEntries().containsKey(path)
                && !obj.getDynamicObjectType().isMulti(path)) {
            return plain(obj.get(path));
        }
        Object raw = obj.getValues().get(head);
        Object v = obj.get(head);
        if (rest == null) {
            return v == null && raw != null && !(raw instanceof Collection) ? raw : plain(v);
        }
        if (v instanceof DynamicObject) {
            return resolve((DynamicObject) v, rest);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> many = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Object o = resolve(row, rest);
                if (o instanceof Collection) {
                    many.addAll((Collection<?>) o);
                } else {
                    many.add(o);
                }
            }
            return many;
        }
        return v == null && raw != null && "id".equalsIgnoreCase(rest) ? raw : null;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(row.getValues().containsKey("fbasedataid") ? resolve(row, "fbasedataid") : row.getPkValue());
            }
            return ids;
        }
        return v;
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType resultType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(resultType, null);
        Map<String, String> fields = parseSelect(select);
        for (Context c : contexts(entity, select, filters, orderBy)) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            List<DynamicObject> rows = new ArrayList<>();
            rows.add(new DynamicObject(resultType));
            for (Map.Entry<String, String> f : fields.entrySet()) {
                Object v = c.value(f.getKey());
                List<DynamicObject> next = new ArrayList<>();
                for (DynamicObject row : rows) {
                    for (Object one : v instanceof Collection && !((Collection<?>) v).isEmpty() ? (Collection<?>) v
                            : java.util.Collections.singletonList(v instanceof Collection ? null : v)) {
                        DynamicObject out = Store.copy(row, resultType, null);
                        out.set(f.getValue(), one);
                        next.add(out);
                    }
                }
                rows = next;
            }
            for (DynamicObject out : rows) {
                if (top <= 0 || result.size() < top) {
                    result.add(out);
                }
            }
        }
        return result;
    }

    /** Whole stored objects (deduplicated, in order) whose rows pass the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        LinkedHashMap<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Context c : contexts(entity, null, filters, orderBy)) {
            if (top > 0 && objects.size() >= top) {
                break;
            }
            objects.putIfAbsent(Values.idKey(c.row.getPkValue()), c.row);
        }
        return new ArrayList<>(objects.values());
    }
}
