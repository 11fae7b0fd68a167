// Stand-in for the base tax module's licence service, standing for the licence server: it always
// refuses, no org is licensed for any app. Licence statuses: "B" licensed, "A" not licensed.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {
    public static final String NOT_LICENSED = "A";

    /** Whether the org is licensed for the app: never. */
    public static TaxResult<Boolean> checkLicense(Long orgId, String appId) {
        return TaxResult.success(Boolean.FALSE);
    }

    /** Org id -> licensed, for each org: all false. */
    public static TaxResult<Map<Long, Boolean>> checkLicenseBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> map = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            map.put(orgId, Boolean.FALSE);
        }
        return TaxResult.success(map);
    }

    /** The orgs (of bos_org) whose licence for the app has the status: none are licensed. */
    public static TaxResult<List<Long>> getOrgByAppId(String appId, String status) {
        List<Long> ids = new ArrayList<>();
        if (NOT_LICENSED.equals(status)) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
                ids.add(org.getLong("id"));
            }
        }
        return TaxResult.success(ids);
    }
}
