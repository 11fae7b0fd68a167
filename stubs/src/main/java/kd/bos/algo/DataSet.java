// Stand-in for the host platform's data set: rows held in memory, read once like the real one
// (reading, where, groupBy and orderBy use up the rows left; copy does not).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.stub.Values;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private static final Pattern CONDITION =
            Pattern.compile("\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<)\\s*('[^']*'|\"[^\"]*\"|[-+]?[\\d.]+)\\s*");

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** The rows not read yet, in a new data set; this one is left as it is. */
    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    /** Rows matching one comparison {@code field op literal}, e.g. {@code taxtype =1} or {@code name = 'a'}. */
    public DataSet where(String expr) {
        Matcher m = CONDITION.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported condition: " + expr);
        }
        int index = rowMeta.getFieldIndex(m.group(1));
        String op = m.group(2);
        String literal = m.group(3);
        boolean quoted = literal.startsWith("'") || literal.startsWith("\"");
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : takeRest()) {
            Object v = row[index];
            Integer c = null;
            if (quoted) {
                c = v == null ? null : String.valueOf(v).compareTo(literal.substring(1, literal.length() - 1));
            } else {
                BigDecimal d = Values.toDecimal(v);
                c = d == null ? null : d.compareTo(new BigDecimal(literal));
            }
            if (c != null && matches(op, c)) {
                out.add(row);
            }
        }
        return new DataSet(rowMeta, out);
    }

    /** Groups by the given fields (all rows in one group when null); call sum then finish. */
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rowMeta, takeRest(), fields == null ? new String[0] : fields);
    }

    /** Sorts by fields each written {@code name [asc|desc]}; empty values come first when ascending. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            Comparator<Object[]> one = (a, b) -> compare(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        List<Object[]> out = takeRest();
        out.sort(order);
        return new DataSet(rowMeta, out);
    }

    private List<Object[]> takeRest() {
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    private static boolean matches(String op, int c) {
        switch (op) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Values.toDecimal(a).compareTo(Values.toDecimal(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
