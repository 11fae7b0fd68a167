// Stand-in for the base tax module's combined tax-main and permission service: the orgs whose tax
// main data (tctb_tax_main) marks them as taxpayers and on which the user has the permission (the
// stand-in's user has permission on all orgs).
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcCombineDataServiceHelper {
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, String appId, String formId, String permItemId) {
        return queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId, appId, formId, permItemId, null);
    }

    /** As above, kept to the given orgs when orgIds is not null. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, String appId, String formId, String permItemId,
            List<Long> orgIds) {
        QFilter filter = new QFilter("taxorg.istaxpayer", "=", "1");
        if (orgIds != null) {
            filter.and(new QFilter("orgid", "in", orgIds));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_tax_main", "orgid", new QFilter[] {filter})) {
            if (!ids.contains(row.getLong("orgid"))) {
                ids.add(row.getLong("orgid"));
            }
        }
        return TaxResult.success(ids);
    }
}
