// Stand-in for the host platform's query service: flat rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

/**
 * Flat rows come from Query over the in-memory store. queryOne passes top 1, and exists checks
 * only whether any row passes the filters. queryDataSet copies the rows into an Algo data set.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Query.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Query.query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.contexts(entity, null, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Map<String, String> fields = Query.parseSelect(selectFields);
        DynamicObjectCollection rows = Query.query(entity, selectFields, filters, orderBy, top);
        String[] names = fields.values().toArray(new String[0]);
        DataType[] types = new DataType[names.length];
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
                // Each column's type is taken from its first non-null value: BigDecimal, Long,
                // Date or Boolean, and anything else becomes StringType; a column that is null in
                // every row is set to StringType below.
                if (types[i] == null && values[i] != null) {
                    types[i] = values[i] instanceof java.math.BigDecimal ? DataType.BigDecimalType
                            : values[i] instanceof Long ? DataType.LongType
                            : values[i] instanceof java.util.Date ? DataType.DateType
                            : values[i] instanceof Boolean ? DataType.BooleanType : DataType.StringType;
                }
            }
            data.add(values);
        }
        for (int i = 0; i < types.length; i++) {
            types[i] = types[i] == null ? DataType.StringType : types[i];
        }
        return Algo.create(algoKey).createDataSet(new CollectionInput(RowMetaFactory.createRowMeta(names, types), data));
    }
}
