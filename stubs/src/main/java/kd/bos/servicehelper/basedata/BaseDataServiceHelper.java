// Stand-in for the host platform's base-data service: the rows of a base-data entity that an org
// may use (created by that org, or by no org: shared), filtered by the given filter.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        QFilter useOrg = new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
        return QueryServiceHelper.query(entity, selectFields, new QFilter[] {useOrg, filter});
    }
}
