// Stand-in for the base tax module's tax main data service: the store's tctb_tax_main rows (one
// tax main per org, field orgid).
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        return TaxResult.success(BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id",
                new QFilter[] {new QFilter("orgid", "=", orgId)}));
    }
}
