// Stand-in for the host platform's grouping step of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Values;

public class GroupbyDataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(RowMeta rowMeta, List<Object[]> rows, String[] groupFields) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    /**
     * One row per group in order of first appearance: the group fields, then each sum (a decimal, empty when all
     * values are empty). No rows in, no rows out.
     */
    public DataSet finish() {
        int g = groupFields.length;
        Field[] fields = new Field[g + sumFields.size()];
        int[] index = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = i < g ? groupFields[i] : sumFields.get(i - g);
            index[i] = rowMeta.getFieldIndex(name);
            Field source = rowMeta.getFields()[index[i]];
            fields[i] = i < g ? source : new Field(source.getName(), DataType.BigDecimalType);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Object[] key = new Object[g];
            for (int i = 0; i < g; i++) {
                key[i] = row[index[i]];
            }
            Object[] out = groups.computeIfAbsent(Arrays.asList(key), k -> Arrays.copyOf(key, fields.length));
            for (int i = g; i < fields.length; i++) {
                BigDecimal v = Values.toDecimal(row[index[i]]);
                if (v != null) {
                    out[i] = out[i] == null ? v : ((BigDecimal) out[i]).add(v);
                }
            }
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
