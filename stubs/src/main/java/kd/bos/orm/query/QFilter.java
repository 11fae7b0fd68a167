// Stand-in for the host platform's query filter: a filter tree evaluated in memory against the
// values a resolver gives for each property ("and"/"or" change the receiver and return it).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.stub.Values;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Splits a filter joined only by "and" into its parts; a filter with an "or" stays whole. */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        for (Object[] nest : nests) {
            if ("or".equals(nest[0])) {
                return toArray();
            }
        }
        parts.add(new QFilter(property, cp, value));
        for (Object[] nest : nests) {
            parts.addAll(Arrays.asList(((QFilter) nest[1]).recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    /** Every property the filter tree names. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (Object[] nest : nests) {
            list.addAll(((QFilter) nest[1]).properties());
        }
        return list;
    }

    /** Evaluates the tree left to right, as the nests were added. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if (property == null || property.isEmpty() || "1".equals(property)) {
            return true;
        }
        Object actual = resolver.apply(property);
        if (actual instanceof Collection && (!(value instanceof Collection) || cp.endsWith("in"))) {
            Collection<?> many = (Collection<?>) actual;
            if ("!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp)) {
                return many.stream().allMatch(this::matches);
            }
            return many.isEmpty() ? matches(null) : many.stream().anyMatch(this::matches);
        }
        return matches(actual);
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
                return actual != null && String.valueOf(actual).matches(likeRegex(String.valueOf(value)));
            case "not like":
                return actual == null || !String.valueOf(actual).matches(likeRegex(String.valueOf(value)));
            case "is null":
                return actual == null || "".equals(actual) || Long.valueOf(0L).equals(actual);
            case "is not null":
                return !(actual == null || "".equals(actual) || Long.valueOf(0L).equals(actual));
            default:
                throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String likeRegex(String pattern) {
        StringBuilder sb = new StringBuilder("(?s)");
        for (char c : pattern.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    /** Compares a stored value with a filter value: dates, numbers, booleans, then text. */
    public static int compare(Object a, Object b) {
        a = a instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) a).getPkValue() : a;
        b = b instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) b).getPkValue() : b;
        a = a instanceof kd.bos.dataentity.entity.LocaleString ? a.toString() : a;
        b = b instanceof kd.bos.dataentity.entity.LocaleString ? b.toString() : b;
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof java.util.Date || b instanceof java.util.Date) {
            java.util.Date da = Values.toDate(a);
            java.util.Date db = Values.toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        java.math.BigDecimal na = numeric(a);
        java.math.BigDecimal nb = numeric(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(String.valueOf(o)) || "true".equalsIgnoreCase(String.valueOf(o));
    }

    private static java.math.BigDecimal numeric(Object o) {
        if (o instanceof Number) {
            return Values.toDecimal(o);
        }
        String s = String.valueOf(o).trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new java.math.BigDecimal(s) : null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Collection || value == null || !value.getClass().isArray()
                ? value : values()));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
