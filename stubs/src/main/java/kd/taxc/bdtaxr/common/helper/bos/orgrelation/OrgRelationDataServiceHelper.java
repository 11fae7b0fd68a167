// Stand-in for the base tax module's org relation service: the store's bos_org_biz_relation rows
// (taxorg, view, org: the org of that view related to the tax org; view "10" is accounting).
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class OrgRelationDataServiceHelper {
    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz_relation", "org", new QFilter[] {
                new QFilter("taxorg", "=", taxOrgId), new QFilter("view", "=", "10")})) {
            ids.add(row.getLong("org"));
        }
        return TaxResult.success(ids);
    }
}
