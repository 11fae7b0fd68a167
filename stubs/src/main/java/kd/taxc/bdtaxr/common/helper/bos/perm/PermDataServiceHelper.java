// Stand-in for the base tax module's permission service, through the host's permission service.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class PermDataServiceHelper {
    public static TaxResult<Boolean> checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
        return TaxResult.success(perm.getHasPermOrgs().contains(orgId));
    }
}
