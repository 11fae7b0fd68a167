// Stand-in for the host platform's JSON serialization: fastjson; dynamic objects are written as
// maps of their values (entries as lists of maps).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        // dates are written as text, as the host writes them
        return JSON.toJSONStringWithDateFormat(plain(obj), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * A map or list comes back with its whole numbers as Long (the host's ids are longs); a map
     * keeps the order of its keys.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        Class<?> target = type == Map.class ? LinkedHashMap.class : type;
        return json == null || json.isEmpty() ? null : (T) longs(JSON.parseObject(json, target));
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return json == null || json.isEmpty() ? null : JSON.parseArray(json, type);
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object obj) {
        if (obj instanceof Integer) {
            return ((Integer) obj).longValue();
        }
        if (obj instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) obj).entrySet()) {
                e.setValue(longs(e.getValue()));
            }
        } else if (obj instanceof List) {
            List<Object> list = (List<Object>) obj;
            for (int i = 0; i < list.size(); i++) {
                list.set(i, longs(list.get(i)));
            }
        }
        return obj;
    }

    private static Object plain(Object obj) {
        if (obj instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            DynamicObject o = (DynamicObject) obj;
            for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
                Object v = e.getValue();
                if (v != null && !(v instanceof DynamicObject) && !(v instanceof Collection)
                        && o.getDynamicObjectType().getRefEntity(e.getKey()) != null && !o.getDynamicObjectType().isMulti(e.getKey())) {
                    // a reference held as its id is written as the referenced object, as the host writes it
                    Object ref = o.get(e.getKey());
                    v = ref != null ? ref : v;
                }
                map.put(e.getKey(), plain(v));
            }
            return map;
        }
        if (obj instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) obj) {
                list.add(plain(o));
            }
            return list;
        }
        if (obj instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        return obj;
    }
}
