// Stand-in for the host platform's delete service: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    /** Deletes the rows of the entity that pass the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Query.load(entity, filters, null, -1)) {
            if (Store.get().delete(entity, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
