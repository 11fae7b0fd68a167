// Stand-in for the host platform's data contract serializer: a bean to a map keyed by its property
// names with a capital first letter ("FilterRow", "FieldName"...), and back into the bean types it
// was made with (the first is the root; a list property holds the type named in its generic).
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {
    private final List<Class<?>> types = new ArrayList<>();

    /**
     * The binder argument is ignored in this stub, unlike the host's serializer, which uses it to
     * know the bean types; a serializer made this way has no types, so deserializeFromMap on a
     * non-null map throws IndexOutOfBoundsException from types.get(0).
     */
    public DcJsonSerializer(DomainModelBinder binder) {
    }

    public DcJsonSerializer(List<IDataEntityType> dataEntityTypes) {
        for (IDataEntityType type : dataEntityTypes) {
            types.add(((OrmUtils.ClassEntityType) type).getJavaType());
        }
    }

    public Map<String, Object> serializeToMap(Object bean, Object options) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().startsWith("get") && m.getName().length() > 3 && m.getParameterCount() == 0
                    && m.getDeclaringClass() != Object.class) {
                map.put(m.getName().substring(3), plain(invoke(m, bean)));
            }
        }
        return map;
    }

    private Object plain(Object v) {
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(plain(o));
            }
            return list;
        }
        return v != null && v.getClass().getName().startsWith("kd.bos.") ? serializeToMap(v, null) : v;
    }

    @SuppressWarnings("unchecked")
    public Object deserializeFromMap(Map<String, Object> map, Object target) {
        return map == null ? target : fill(types.get(0), map);
    }

    @SuppressWarnings("unchecked")
    private Object fill(Class<?> type, Map<String, Object> map) {
        try {
            Object bean = type.newInstance();
            for (Method m : type.getMethods()) {
                if (m.getName().startsWith("set") && m.getParameterCount() == 1 && map.containsKey(m.getName().substring(3))) {
                    Object v = map.get(m.getName().substring(3));
                    Type param = m.getGenericParameterTypes()[0];
                    if (v instanceof Collection && param instanceof ParameterizedType) {
                        Type item = ((ParameterizedType) param).getActualTypeArguments()[0];
                        List<Object> list = new ArrayList<>();
                        for (Object o : (Collection<?>) v) {
                            list.add(o instanceof Map && types.contains(item) ? fill((Class<?>) item, (Map<String, Object>) o) : o);
                        }
                        v = list;
                    }
                    m.invoke(bean, v);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Method m, Object bean) {
        try {
            return m.invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
